/*
 * Declares an empty class with no fields or methods.
 */
package com.pelririx.app.utils;

public class Constants {
}
