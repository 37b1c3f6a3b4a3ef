/*
 * Lets the user pick one reason from a string-array resource and report a status, identified by
 * the "statusesId" intent extra, through DataService.report. The list adapter reads the activity's
 * reasons and choosedPosition fields directly. A tap updates choosedPosition and redraws the
 * checkmark, and the report button sends that index as the reason. Success shows a toast and
 * closes the screen; an error keeps it open with a generic toast. onStart and onStop bracket the
 * page for the base class's page tracking.
 */
package com.prilabex.once.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilabex.once.R;
import com.prilabex.once.activity.me.OnceBaseActivity;
import com.prilabex.once.common.DataService;

public class DynamicReportActivity extends OnceBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

    private LinearLayout backLL;
    private ListView reportReasonLV;
    private ReportAdapter reportAdapter;
    private String[] reasons;
    private TextView reportTV;

    private Resources resources;

    /**
     * -1 means the intent carried no id; report() then sends nothing and the button does nothing.
     */
    private int statusesId = -1;
    /**
     * Index into reasons that is sent as the reason; starting at 0 preselects the first reason.
     */
    private int choosedPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        statusesId = getIntent().getIntExtra("statusesId", -1);

        setContentView(R.layout.activity_dynamic_report);

        init();
    }

    private void init () {
        logTd("init", "init");

        resources = getResources();

        backLL = findViewById(R.id.back_nearby_ll);
        backLL.setOnClickListener(this);

        reportReasonLV = findViewById(R.id.report_reason_lv);
        // A cache color hint of 0 (transparent) stops the list from drawing a solid background
        // behind rows while scrolling.
        reportReasonLV.setCacheColorHint(0);

        // Must run before the adapter is attached, because getCount reads reasons.length and a
        // null array would throw.
        getReasons();

        reportAdapter = new ReportAdapter(this);
        reportReasonLV.setAdapter(reportAdapter);
        reportReasonLV.setOnItemClickListener(this);

        reportTV = findViewById(R.id.report_tv);
        reportTV.setOnClickListener(this);
    }

    private void getReasons () {
        reasons = resources.getStringArray(R.array.dynamic_report_reasons);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_nearby_ll:
                DynamicReportActivity.this.finish();
                break;
            case R.id.report_tv:
                report();
                break;
            default:
                break;
        }
    }

    private void report () {
        logTd("report", "report");
        if (statusesId != -1) {
            final DataService dataService = new DataService(DynamicReportActivity.this);
            // The callback is an inner class of this DataService instance, hence the
            // dataService.new form.
            dataService.report(statusesId, choosedPosition, dataService.new ServiceCallback<DataService.ResponseError>() {
                @Override
                public void onFinished(DataService.ResponseError responseError) {
                    super.onFinished(responseError);
                    // An error code of 0 counts as success; any other code leaves the screen open
                    // so the user can retry.
                    if (responseError.getErrCode() == 0) {
                        Toast.makeText(DynamicReportActivity.this,
                                DynamicReportActivity.this.resources.getString(R.string.once_nearby_persional_dynamic_report_success_text),
                                Toast.LENGTH_SHORT).show();
                        DynamicReportActivity.this.finish();
                    } else {
                        Toast.makeText(DynamicReportActivity.this,
                                DynamicReportActivity.this.resources.getString(R.string.once_error_happen),
                                Toast.LENGTH_SHORT).show();

                        DynamicReportActivity.this.logTd("report", "failure:" + responseError.getErrMsg());
                    }
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping the row that is already chosen changes nothing and skips the redraw.
        if (choosedPosition != position) {
            choosedPosition = position;
            reportAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Non-static so it can read the outer reasons and choosedPosition, which it checks on every
     * redraw.
     */
    public class ReportAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ReportAdapter (Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return reasons.length;
        }

        @Override
        public Object getItem(int position) {
            return reasons[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ReportViewHolder holder;
            // Recycled rows carry their holder in the view tag, so findViewById runs only once per
            // inflated row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.report_item, null);
                holder = new ReportViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ReportViewHolder) convertView.getTag();
            }

            holder.reasonTV.setText(reasons[position]);

            // Both branches are needed because a recycled row keeps the visibility its previous
            // position left.
            if (choosedPosition == position) {
                holder.choosedIV.setVisibility(View.VISIBLE);
            } else {
                holder.choosedIV.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    public class ReportViewHolder {
        TextView reasonTV;
        ImageView choosedIV;

        public ReportViewHolder(View view) {
            reasonTV = (TextView) view.findViewById(R.id.report_reason_tv);
            choosedIV = view.findViewById(R.id.choosed_iv);
        }
    }

    @Override
    protected void onStart() {
        // Exceptions from the base lifecycle call or from page tracking are caught and ignored
        // here.
        try {
            super.onStart();
            startTDPage();
        } catch (Exception ee) {
            return;
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            stopTDPage();
        } catch (Exception ee) {
            return;
        }
    }

    private void startTDPage() {
        try {
            // The same page name is passed to stopTDPage so the start and stop calls pair up.
            super.startTDPage(this, "DynamicReportActivity");
        } catch (Exception ee) {
            return;
        }
    }

    private void stopTDPage() {
        try {
            super.stopTDPage(this, "DynamicReportActivity");
        } catch (Exception ee) {
            return;
        }
    }

    /**
     * Tracking failures are only written to logcat under "tdLog", and only when the exception has
     * a message.
     */
    private void logTd (String eventid, String label) {
        try {
            super.logTd(this, eventid, label);
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.d("tdLog", e.getMessage());
            }
        }
    }
}
