/*
 * Declares an empty class that holds no fields and no methods.
 */
package com.prilabex.once.common;

public class AddressEnity {
}
