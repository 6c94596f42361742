/*
 * Empty base class with no members; it adds nothing to subclasses.
 */
package com.ralnelix.platform.db;

public class DaoBase {
}
