/*
 * Declares an interface with no methods, so it places no contract on implementers.
 */
package net.meltetro.Data.remote;

public interface BusinessInterface {
}
