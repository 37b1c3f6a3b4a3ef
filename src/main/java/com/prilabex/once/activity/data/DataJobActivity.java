/*
 * Lets the user pick a job from tags fetched from the server. The list fills asynchronously once
 * DataService.workTag answers. A tap returns the tapped tag's name and id with RESULT_OK. It
 * extends OnceBaseActivity directly, so it wires its own back button and analytics page instead of
 * using DataFieldActivity.
 */
package com.prilabex.once.activity.data;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.prilabex.once.R;
import com.prilabex.once.activity.me.OnceBaseActivity;
import com.prilabex.once.common.DataService;
import com.prilabex.once.common.WorkTag;
import com.prilabex.once.common.WorkTagInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 职业编辑<br>
 * 服务端的行业标签列表，选中后返回 "workname" 与 "workid"
 */
public class DataJobActivity extends OnceBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView jobLV;
    /**
     * Starts empty so the field is never null before the reply. It is replaced by the server list,
     * whose order matches the adapter rows.
     */
    private List<WorkTagInfo.Tag> tags = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_job);
        LinearLayout backLL = (LinearLayout) findViewById(R.id.back_ll);
        backLL.setOnClickListener(this);
        jobLV = (ListView) findViewById(R.id.job_lv);
        jobLV.setOnItemClickListener(this);
        DataService dataService = new DataService(this);
        dataService.workTag(dataService.new ServiceCallback<WorkTag>() {
            @Override
            public void onFinished(WorkTag workTag) {
                super.onFinished(workTag);
                // A non-zero error code or a missing tag info shows an error toast and leaves the
                // list empty, so nothing can be tapped.
                if (workTag.getErrCode() == 0 && workTag.getTagInfo() != null) {
                    tags = workTag.getTagInfo().getTagList();
                    // The names are built in the same order as tags, so a list position indexes
                    // the same tag in onItemClick.
                    List<String> names = new ArrayList<>();
                    for (WorkTagInfo.Tag tag : tags) {
                        names.add(tag.getTagName());
                    }
                    jobLV.setAdapter(new ArrayAdapter<String>(DataJobActivity.this, android.R.layout.simple_list_item_1, names));
                } else {
                    Toast.makeText(DataJobActivity.this, getResources().getString(R.string.once_error_happen), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        intent.putExtra("workname", tags.get(position).getTagName());
        intent.putExtra("workid", tags.get(position).getTagId());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_ll) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        startTDPage(this, "DataJobActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopTDPage(this, "DataJobActivity");
    }
}
