/*
 * Shows one channel's programme guide. onCreate looks the channel up in the application-wide cache
 * by the long extra "channelId", copies its programmes into a local list, sorts them by start time
 * and binds them to a list whose rows show the title and a start to stop range. An unknown id
 * leaves the title unchanged and the list empty, so the empty view is shown.
 */
package com.garveren.dvb;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garveren.dvb.utils.TVHClientApplication;
import com.garveren.modellibrary.model.Channel;
import com.garveren.modellibrary.model.Program;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The programmes of one channel (extra "channelId") in time order, as the headend sent them.
 */
public class EpgActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epg);
        Channel channel = TVHClientApplication.getInstances().getChannel(getIntent().getLongExtra("channelId", 0));
        // Sorting a copy leaves the channel's own epg list in its order; HTSConnection keeps
        // adding to that list on its own thread.
        List<Program> programs = new ArrayList<>();
        if (channel != null) {
            setTitle(channel.name);
            programs.addAll(channel.epg);
        }
        Collections.sort(programs, new Comparator<Program>() {
            @Override
            public int compare(Program x, Program y) {
                // Ascending by start; Collections.sort is stable, so programmes with equal starts
                // keep their order.
                return (x.start > y.start) ? 1 : ((x.start < y.start) ? -1 : 0);
            }
        });
        final SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.US);
        ListView list = (ListView) findViewById(R.id.lv_epg);
        list.setEmptyView(findViewById(R.id.tv_epg_empty));
        list.setAdapter(new ArrayAdapter<Program>(this, R.layout.epg_item, programs) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Rows are recycled, so a view is inflated only when the list passes none in.
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.epg_item, parent, false);
                }
                // start and stop are multiplied by 1000 because Date takes milliseconds; a start
                // of 3600 becomes 3600000 ms, printed as month-day hour:minute in the device's
                // time zone.
                Program p = getItem(position);
                ((TextView) view.findViewById(R.id.tv_epg_title)).setText(p.title);
                ((TextView) view.findViewById(R.id.tv_epg_time)).setText(format.format(new Date(p.start * 1000))
                        + " - " + format.format(new Date(p.stop * 1000)));
                return view;
            }
        });
    }
}
