package com.brivatro.weather.utils;

/**
 * The widget provider's name for NetworkUtils' network check and reply parsing.
 */
public class Utils extends NetworkUtils {
}
