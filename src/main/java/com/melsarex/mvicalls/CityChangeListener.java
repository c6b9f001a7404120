/*
 * Single-method callback that UpdateList calls with strings taken from each received broadcast.
 */
package com.melsarex.mvicalls;

abstract class CityChangeListener {
    abstract void onCityChange(String city);
}
