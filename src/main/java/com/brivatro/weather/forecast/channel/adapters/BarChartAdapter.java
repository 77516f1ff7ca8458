/*
 * Binds a list of BarChartItem values into RecyclerView rows, each showing a minimum and a maximum
 * temperature text and an image whose height scales with the item's progress. onBindViewHolder
 * formats both numbers, then calls setBarHeight, which rewrites the bar's LinearLayout height
 * relative to a fixed 165dp full height.
 */
package com.brivatro.weather.forecast.channel.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivatro.weather.R;
import com.brivatro.weather.forecast.channel.models.BarChartItem;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class BarChartAdapter extends RecyclerView.Adapter<BarChartAdapter.BarChartViewHolder>
{
    private List<BarChartItem> items;

    private Context context;

    public BarChartAdapter(Context context, List<BarChartItem> items)
    {
        this.context = context;
        this.items = items;
    }

    @Override
    public BarChartViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        View itemChartView = LayoutInflater.from(context).inflate(R.layout.item_chart_daily,
                viewGroup, false);
        return new BarChartViewHolder(itemChartView);
    }

    public class BarChartViewHolder extends RecyclerView.ViewHolder
    {
        public TextView maxTempText;

        public TextView minTempText;

        public ImageView chartBar;

        public BarChartViewHolder(View v)
        {
            super(v);
            maxTempText = v.findViewById(R.id.tv_temp_max);
            minTempText = v.findViewById(R.id.tv_temp_min);
            chartBar = v.findViewById(R.id.iv_chart_item_daily);
        }
    }

    @Override
    public void onBindViewHolder(BarChartViewHolder barChartViewHolder, int position)
    {
        StringBuilder minText = new StringBuilder();
        StringBuilder maxText = new StringBuilder();
        minText.append(" ");
        minText.append(items.get(position).min);
        maxText.append(" ");
        maxText.append(items.get(position).max);

        // Below Lollipop the numbers are shown without the suffix character.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            minText.append("\u1D52");
            maxText.append("\u1D52");
        }

        barChartViewHolder.minTempText.setText(minText.toString().trim());
        barChartViewHolder.maxTempText.setText(maxText.toString().trim());
        // The height is set on every bind because a recycled holder keeps the height from its
        // previous item.
        setBarHeight(barChartViewHolder.chartBar, items.get(position));
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    private void setBarHeight(View view, BarChartItem item)
    {
        try
        {
            // The cast requires the bar's parent to be a LinearLayout; any other params type
            // throws ClassCastException and lands in the catch.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            // The full-scale height is 165dp, converted to pixels for the current screen density.
            int heightStandard = UtilsLib.convertDPtoPixel(context, 165);
            // The product is taken before the division, so the step is not truncated: with a
            // 495px track and progressMax 100, progress 50 gives 247px. A progressMax of zero
            // throws and lands in the catch.
            params.height = item.progress * heightStandard / item.progressMax;
            view.setLayoutParams(params);
        }
        catch (Exception e)
        {
            // On any failure the error is logged and the view keeps whatever height it already
            // had.
            DebugLog.loge(e);
        }
    }
}
