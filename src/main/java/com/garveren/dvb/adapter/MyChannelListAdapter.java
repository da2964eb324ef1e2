/*
 * Shows a list of Channel objects as rows with a name, a favorite toggle and an EPG button, and
 * stores each channel's favorite ("collected") flag in a greenDAO ChannelCollect table whose rows
 * are matched on both channel name and channel id. For every row it binds, getView calls
 * isChannelCollected, which also copies the stored flag into the Channel; a click on the toggle
 * calls setChannelCollected, which updates the table row and then notifies the registered
 * callback. A selected index kept here controls the highlight color and getSelectedItem, and sort
 * reorders the shared list with one of three comparators. setSetCollectedChannelCallBack must be
 * called before any toggle is clicked, because setChannelCollected invokes the callback whenever
 * the DAO exists.
 */
package com.garveren.dvb.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.ivbaranov.mfb.MaterialFavoriteButton;
import com.garveren.dvb.ChannelCollect;
import com.garveren.dvb.EpgActivity;
import com.garveren.dvb.R;
import com.garveren.dvb.greendao.gen.ChannelCollectDao;
import com.garveren.dvb.interfaces.SetCollectedChannelCallBack;
import com.garveren.dvb.utils.TVHClientApplication;
import com.garveren.modellibrary.model.Channel;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.greendao.query.QueryBuilder;

public class MyChannelListAdapter extends ArrayAdapter<Channel> {

    private final Activity context;
    private final List<Channel> list;
    private final SharedPreferences prefs;
    private final int layout;
    protected static final String TAG = "MyChannelListAdapter";
    private long showProgramsFromTime;
    /**
     * Starts at 0, so the first row is highlighted until setPosition is called.
     */
    private int selectedPosition = 0; // 当前选定的频道
    private SetCollectedChannelCallBack mSetCollectedChannelCallBack;

    /**
     * Holds the child views found once for each inflated row; it is stored as the view's tag, so
     * recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        public TextView channel;
        private MaterialFavoriteButton collect;
        private Button epg;
        public ImageView dual_pane_list_item_selection;
    }
    private ChannelCollectDao mchannelCollectDao;


    public MyChannelListAdapter(Activity context, List<Channel> list,int layout) {
        super(context, layout, list);
        this.context = context;
        this.layout = layout;
        this.list = list;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        mchannelCollectDao = TVHClientApplication.getInstances().getDaoSession().getChannelCollectDao();

    }

    @NonNull
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            view = context.getLayoutInflater().inflate(layout, parent, false);
            holder = new ViewHolder();
            holder.channel = (TextView) view.findViewById(R.id.channel_item_channel);
            holder.collect = (MaterialFavoriteButton) view.findViewById(R.id.faverite_bt_channel_item_collect);
            holder.epg = (Button) view.findViewById(R.id.bt_channel_item_EPG);
            holder.dual_pane_list_item_selection = (ImageView) view.findViewById(R.id.dual_pane_list_item_selection);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The highlight color is only set for row layouts that contain the selection image; other
        // layouts keep their existing text color.
        if (holder.dual_pane_list_item_selection != null) {
            if (selectedPosition == position) {
                holder.channel.setTextColor(context.getResources().getColor(R.color.channel_listview_channel_selected));
            } else {
                holder.channel.setTextColor(context.getResources().getColor(R.color.black));
            }
        }

        final Channel c = getItem(position);

        if (c != null) {
            if (holder.channel != null) {
                holder.channel.setText(c.name);
                if (prefs.getBoolean("showChannelNamePref", true))
                    holder.channel.setVisibility(View.VISIBLE);
                else
                    holder.channel.setVisibility(View.GONE);
            }

            // This runs a database query for each row bound, and it also updates c's collected
            // flag, which the click handler below reads.
            if (isChannelCollected(c)) {
                holder.collect.setFavorite(true,false);
            } else {
                holder.collect.setFavorite(false,false);
            }

            // The listener is replaced on every bind, so a recycled row's button acts on the
            // channel currently shown in it.
            holder.collect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!c.isCollected()) {//未收藏，变为收藏
                        setChannelCollected(c, true);
                        // The toggle is only animated when the channel becomes a favorite;
                        // un-favoriting changes it without animation.
                        holder.collect.setFavorite(c.isCollected(),true);
                    }else {//已收藏，取消收藏
                        setChannelCollected(c, false);
                        holder.collect.setFavorite(c.isCollected(),false);
                    }
                }
            });

            holder.epg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, EpgActivity.class);
                    // EpgActivity receives the channel id under the "channelId" extra.
                    intent.putExtra("channelId", c.id);
                    context.startActivity(intent);
                }
            });


        }

        return view;
    }

    @Override
    public int getCount() {
        return list.size();
    }


    /**
     * Returns false when the DAO is null or when the number of matching rows is not exactly one.
     * For example, if two rows share the same name and id, the method returns false, logs an error
     * and leaves the Channel's flag unchanged.
     */
    public boolean isChannelCollected(Channel channel) {
        //获得收藏信息
        boolean iscollect = false;
        if (mchannelCollectDao != null) {
            QueryBuilder<ChannelCollect> qb = mchannelCollectDao.queryBuilder();
            qb.where(qb.and(ChannelCollectDao.Properties.Val.eq(channel.name), ChannelCollectDao.Properties.ChannelId.eq(channel.id)));
            List<ChannelCollect> list = qb.list();
            if (list.size() == 1) {
                iscollect = list.get(0).getIsCollected();
                channel.setCollected(iscollect);
            } else {
                Log.e(TAG, channel.name + "  isChannelCollected: list.size !=1 ");
            }
        }

        return iscollect;
    }

    /**
     * Uses the same exactly-one-row rule as isChannelCollected. With zero or several matches
     * nothing is stored and the Channel keeps its old flag.
     */
    public void setChannelCollected(Channel channel, boolean iscollected) {

        if (mchannelCollectDao != null) {
            QueryBuilder<ChannelCollect> qb = mchannelCollectDao.queryBuilder();
            qb.where(qb.and(ChannelCollectDao.Properties.Val.eq(channel.name), ChannelCollectDao.Properties.ChannelId.eq(channel.id)));
            List<ChannelCollect> list = qb.list();
            if (list.size() == 1) {
                list.get(0).setIsCollected(iscollected);
                mchannelCollectDao.update(list.get(0));
                channel.setCollected(iscollected);
            } else {
                Log.e(TAG, channel.name + "  setChannelCollected: list.size !=1 ");
            }
            // Runs even when no row was updated, so listeners may refresh for a change that did
            // not happen.
            mSetCollectedChannelCallBack.SetCollectedChannel();

        }

    }

    /**
     * Returns null when the list is empty or the selection is past its end, for example
     * selectedPosition 5 with 3 channels.
     */
    public Channel getSelectedItem(){
        if(list.size() > 0 && list.size() > selectedPosition){
            return list.get(selectedPosition);
        }
        return null;
    }
    /**
     * Replaces only the first channel with a matching id and does nothing if none matches. It does
     * not notify the adapter, so the caller must refresh the view.
     */
    public void update(Channel c){
        int length = list.size();
        for(int i=0; i<length;i++){
            Channel cc = list.get(i);
            if(cc.id == c.id) {
                list.set(i,c);
                return;
            }
        }
    }

    /**
     * Only stores the index; the highlight changes on the next getView pass.
     */
    public void setPosition(int pos){selectedPosition = pos;}
    public int getPositon(){return selectedPosition;}
    public void setTime(long time) {showProgramsFromTime = time;}



    public void setSetCollectedChannelCallBack(SetCollectedChannelCallBack setCollectedChannelCallBack) {
        this.mSetCollectedChannelCallBack = setCollectedChannelCallBack;
    }

    /**
     * Type 0 uses Channel's natural order, type 1 sorts by lowercased name using US rules, and
     * type 2 sorts by ascending number; any other value leaves the order unchanged. ArrayAdapter
     * sorts the same list this class reads, and selectedPosition is not adjusted, so afterwards it
     * points at whichever channel now sits at that index.
     */
    public void sort(int type) {
        switch (type) {
            case 0:
                super.sort(new Comparator<Channel>() {
                    public int compare(Channel x, Channel y) {
                        return x.compareTo(y);
                    }
                });
                break;
            case 1:
                super.sort(new Comparator<Channel>() {
                    public int compare(Channel x, Channel y) {
                        return x.name.toLowerCase(Locale.US).compareTo(y.name.toLowerCase(Locale.US));
                    }
                });
                break;
            case 2:
                super.sort(new Comparator<Channel>() {
                    public int compare(Channel x, Channel y) {
                        // Compares the numbers directly instead of subtracting them, for example 3
                        // against 10 gives -1.
                        return (x.number > y.number) ? 1 : ((x.number < y.number) ? -1 : 0);
                    }
                });
                break;
        }
    }

}
