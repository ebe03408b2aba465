/*
 * Feeds a RecyclerView with nearby tracker items, each row showing a name, a description and a
 * distance in metres. When the list is null or empty it shows a single placeholder row instead.
 * getItemCount and getItemViewType test the list the same way, so the count and the holder type
 * always agree. updateList, addToList, replaceItem and removeItem change the list without
 * redrawing it. notifyDataSet then sorts by ascending distance and calls notifyDataSetChanged, and
 * the holders read the shared list by position when they bind.
 */
package com.sellario.resQ.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellario.resQ.R;
import com.sellario.resQ.app.App;
import com.sellario.resQ.base.BaseViewHolder;
import com.sellario.resQ.model.ResQHashModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;

public class TrackerListAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private static final int VIEW_TYPE_EMPTY = 1;
    private static final int VIEW_TYPE_NORMAL = 0;

    private Context context;
    private List<ResQHashModel> trackerList;

    private Timer timer;
    /**
     * Set while notifyDataSet runs, so a nested call returns at once instead of sorting and
     * notifying a second time.
     */
    private boolean StopNotifyDataSet = false;

    private int internalReadingCounter = 0;


    /**
     * Orders items by ascending distance, nearest first. For distances 12 and 5 it returns 1, so
     * the item at 5 comes first. Equal distances keep their relative order because
     * Collections.sort is stable.
     */
    Comparator<ResQHashModel> comparator = (object1, object2) -> {
       if (object1.getDISTANCE()<object2.getDISTANCE())
           return -1;
       else if (object1.getDISTANCE()>object2.getDISTANCE())
           return 1;
        return 0;
    };

    public TrackerListAdapter(Context context){
        trackerList = new ArrayList<>();
        this.context = context;
    }


    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch(viewType){
            case VIEW_TYPE_EMPTY:
                return new EmptyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tracker_empty_view,parent,false));

                default:
                    return new TrackerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tracker_view,parent,false));
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
         holder.onBind(position);
    }

    @Override
    public int getItemCount() {

       // A null or empty list reports the one empty-state row.
       if (trackerList != null && trackerList.size()>0)
           return trackerList.size();
       else
           return 1;
    }

    @Override
    public int getItemViewType(int position) {
        // When the list has any items, every position is a normal row. The empty type only appears
        // for the lone row that getItemCount reports for a null or empty list.
        if (trackerList!=null && trackerList.size()>0)
            return VIEW_TYPE_NORMAL;
        else
            return VIEW_TYPE_EMPTY;
    }

    /**
     * Returns the live list, so changes the caller makes to it show up on the adapter's next
     * redraw.
     */
    public List<ResQHashModel> getTrackerList() {
        return trackerList;
    }

    class TrackerViewHolder extends BaseViewHolder{

        private TextView tvItemName;
        private TextView tvItemDescription;
        private TextView tvDistance;

        TrackerViewHolder(View itemView) {
            super(itemView);

            tvItemName = itemView.findViewById(R.id.tv_item_name);
            tvItemDescription = itemView.findViewById(R.id.tv_item_description);
            tvDistance = itemView.findViewById(R.id.tv_distance);
        }

        @Override
        protected void clear() {

            tvItemName.setText("");
            tvItemDescription.setText("");
            tvDistance.setText("");
        }

        @Override
        public void onBind(int position) {
            super.onBind(position);

            ResQHashModel resQHashModel = trackerList.get(position);
            // Without button info, the name and description views keep whatever text they already
            // hold; only the distance is always written.
            if (resQHashModel.getButtonInfo()!=null){
                tvItemName.setText(resQHashModel.getButtonInfo().getName());
                tvItemDescription.setText(resQHashModel.getButtonInfo().getDescription());
            }
            // Writes the distance's string form followed by " m", so an integer distance of 40
            // shows as "40 m".
            tvDistance.setText(String.format("%s m",String.valueOf(resQHashModel.getDISTANCE())));

        }


    }

    public class EmptyViewHolder extends BaseViewHolder{

        private ProgressBar progressBar;
        private TextView textView;

        public EmptyViewHolder(View itemView) {
            super(itemView);

            progressBar = itemView.findViewById(R.id.empty_pb);
            textView = itemView.findViewById(R.id.textView9);

        }

        @Override
        protected void clear() {

        }

        @Override
        public void onBind(int position) {
            super.onBind(position);

            progressBar.setVisibility(View.VISIBLE);
            textView.setText("Looking for devices nearby");
            progressBar.setIndeterminate(true);
            // Posts to the binding thread's looper. After 30000 ms (30 seconds) it hides the
            // spinner and switches the message to "No devices found!".
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    textView.setText("No devices found!");
                }
            },30000);

        }
    }


    /**
     * Keeps the caller's list object itself and sorts it in place, so the caller's list is
     * reordered too. Nothing is redrawn until notifyDataSet is called.
     */
    public void updateList(List<ResQHashModel> list){
        this.trackerList = list;
        Collections.sort(trackerList,comparator);
    }

    public void addToList(ResQHashModel resQHashModel){
        if (trackerList!=null){
            // Only items whose button info has a non-empty name and a non-empty description are
            // appended. There is no check for an equal item already present, and the list is
            // neither sorted nor redrawn here.
            if (resQHashModel!=null && resQHashModel.getButtonInfo()!=null && resQHashModel.getButtonInfo().getName()!=null && !resQHashModel.getButtonInfo().getName().isEmpty()
                    && resQHashModel.getButtonInfo().getDescription()!=null && !resQHashModel.getButtonInfo().getDescription().isEmpty()){
                trackerList.add(resQHashModel);
                if (App.Debug)
                  Log.d("Ree","Tracker Items After Add: "+trackerList.size()+" Name:"+resQHashModel.getButtonInfo().getName());
            }

        }
    }

    public void notifyDataSet(){

        // Acts as a re-entry guard: a call made while another is still running is dropped.
        if (StopNotifyDataSet){
            return;
        }

        StopNotifyDataSet = true;

        List<ResQHashModel> buttonTypeModels = getTrackerList();

        Log.d("TrackerList","ButtonType-Notify:"+buttonTypeModels.size());
        if (buttonTypeModels.size()!=0)
            Collections.sort(buttonTypeModels,comparator);

        for(int i=0;i<buttonTypeModels.size();i++){

            ResQHashModel resQHashModel = buttonTypeModels.get(i);

            Log.d("ButtonType","ButtonType-Insert:"+resQHashModel.getHASH_KEY());
            trackerList.set(i, resQHashModel);
        }

        notifyDataSetChanged();
        StopNotifyDataSet = false;

    }

    /**
     * Puts the new object at the index of the first element equal to it under
     * ResQHashModel.equals. Items that fail the same name and description check as addToList, or
     * that have no equal match, change nothing. The lock only excludes other replaceItem calls,
     * since the other mutators are not synchronized.
     */
    public synchronized void replaceItem(ResQHashModel resQHashModel){
        if (trackerList == null)
            return;

        if (resQHashModel!=null && resQHashModel.getButtonInfo()!=null && resQHashModel.getButtonInfo().getName()!=null && !resQHashModel.getButtonInfo().getName().isEmpty()
                && resQHashModel.getButtonInfo().getDescription()!=null && !resQHashModel.getButtonInfo().getDescription().isEmpty()) {
            int indexToRplace = trackerList.indexOf(resQHashModel);
            if (indexToRplace>=0){
                trackerList.set(indexToRplace,resQHashModel);
            }
        }
    }

    public void removeItem(ResQHashModel resQHashModel){
        if (trackerList!=null){
            // Removes the first element equal to the argument; with no match the list stays as it
            // is.
            trackerList.remove(resQHashModel);
            int i = trackerList.size();
            if (App.Debug)  Log.d("Ree","Tracker Items After Remove" + i);
        }
    }

    /**
     * Replaces the list with a new empty one, which leaves any list handed to updateList
     * untouched. After a redraw, getItemCount reports the single empty row.
     */
    public void removeallItems(){
        trackerList = new ArrayList<>();
        trackerList = new ArrayList<>();
    }

}
