/*
 * Holds one address component: its long and short names and its type tags, all starting empty
 * rather than null.
 */
package com.brivatro.weather.models.CurrentLocation;

import java.util.ArrayList;

public class Components {

    public String long_name = "";
    public String short_name = "";
    public ArrayList<String> types = new ArrayList<>();
}
