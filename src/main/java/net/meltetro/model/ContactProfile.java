/*
 * Empty class with no fields, constructors or methods, so instances carry no state.
 */
package net.meltetro.model;

public class ContactProfile {
}
