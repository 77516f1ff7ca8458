// Stand-in for MPAndroidChart's Legend, not available here.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
