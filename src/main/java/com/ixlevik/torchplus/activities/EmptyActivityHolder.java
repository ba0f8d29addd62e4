/*
 * Declares an empty final class that holds no fields or methods.
 */
package com.ixlevik.torchplus.activities;

public final class EmptyActivityHolder {
}
