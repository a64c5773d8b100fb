/*
 * Declares an empty public class that has no fields or methods.
 */
package com.beltenia;

public class DataBindingTriggerClass {
}
