/*
 * Empty base class with no members; it adds nothing to subclasses.
 */
package com.ralnelix.platform.controller;

public class ServiceBase {
}
