/*
 * Single-method callback that receives an options string to display.
 */
package net.meltetro.util;

public interface dialogInterface {
    void display(String options);
}
