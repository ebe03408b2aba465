/*
 * Turns a stream of scanner Intents into a live list of nearby buttons with estimated distances.
 * updateCurrentIntent pushes each Intent into a BehaviorSubject; once startObservingCurrentIntent
 * subscribes, each Intent goes to processIncomingReadings, which keys the reading by uuid, major
 * and minor, keeps a ResQHashModel and a TrackerDistance per key in two maps, and adds or replaces
 * items in TrackerListAdapter. While observing, one timer drops keys not heard from for over a
 * minute and another asks the adapter to redraw every three seconds. Stopping or detaching
 * disposes the subscriptions and cancels both timers.
 */
package com.sellario.resQ.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellario.resQ.R;
import com.sellario.resQ.adapter.TrackerListAdapter;
import com.sellario.resQ.app.App;
import com.sellario.resQ.model.ButtonInfo;
import com.sellario.resQ.model.ResQHashModel;
import com.sellario.resQ.model.TrackerDistance;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

public class TrackerButtonDisplayFragment extends Fragment {
    public static final String TAG = TrackerButtonDisplayFragment.class
            .getSimpleName();
    private CompositeDisposable compositeDisposable = null;
    public TrackerListAdapter adapter;
    private RecyclerView recyclerView;
    private Interactor.TrackerButton callback;
    /**
     * Both maps use the same uuid:major:minor keys; modelHashMap holds what the adapter shows,
     * distanceHashMap the running average, last update time and update count for that key.
     */
    private HashMap<String, ResQHashModel> modelHashMap = new HashMap<>();
    private HashMap<String, TrackerDistance> distanceHashMap = new HashMap<>();
    /**
     * A BehaviorSubject keeps the latest Intent, so the subscriber added by
     * startObservingCurrentIntent at once receives the last Intent pushed before it subscribed.
     */
    private final BehaviorSubject<Intent> subject = BehaviorSubject.create();
    private Intent currentIntent = new Intent();
    /**
     * Both timers are null whenever observing is stopped; startTimerTasks only creates a timer
     * whose field is null, so repeated starts don't stack timers.
     */
    Timer staleReadingTimer = null;
    Timer notifyTimer = null;

    private boolean isNotifyingDataSet = false;

    public static TrackerButtonDisplayFragment newInstance() {

        Bundle args = new Bundle();

        TrackerButtonDisplayFragment fragment = new TrackerButtonDisplayFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(
                R.layout.fragment_tracker_button_display, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        setUpRecyclerView();

    }

    private void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_tracker_button);
    }

    /**
     * The adapter is created here, in onViewCreated; the timers and processIncomingReadings all
     * call adapter, so observing has to start after the view exists.
     */
    private void setUpRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        Log.d(TAG, "ButtonDisplay: setUpRecyclerView");
        adapter = new TrackerListAdapter(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement Interactor.TrackerButton, or this cast throws
        // ClassCastException.
        callback = (Interactor.TrackerButton) context;
    }


    /**
     * A cancelled java.util.Timer cannot be scheduled again, so each field is nulled to let
     * startTimerTasks create a new Timer on the next start.
     */
    private void stopTimerTasks() {
        Log.d(TAG, "ButtonDisplay: StopTimerTasks");

        if (staleReadingTimer != null) {
            staleReadingTimer.cancel();
            staleReadingTimer = null;
        }
        if (notifyTimer != null) {
            notifyTimer.cancel();
            notifyTimer = null;
        }

    }

    private void startTimerTasks() {
        Log.d(TAG, "ButtonDisplay: Starting Timer Tasks");
        //set a new Timer
        if (staleReadingTimer == null) {
            staleReadingTimer = new Timer();
            //schedule the timer, after every 60000ms the callback(checkForStaleReadings) method will be
            //called
            staleReadingTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    checkForStaleReadings();
                }
            }, 0, 60000);
        }

        if (notifyTimer == null) {
            notifyTimer = new Timer();
            // Runs at once and then every 3000 ms, posting a full adapter.notifyDataSet to the UI
            // thread.
            notifyTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    //flag is set while the adapter is being notified
                    isNotifyingDataSet = true;
                    // getActivity returns null once the fragment is detached, so the post is
                    // skipped then; the timer keeps running until stopTimerTasks cancels it.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                adapter.notifyDataSet();
                            }
                        });
                    }
                    // The timer thread, not the UI thread, waits before clearing the flag.
                    try {
                        // The sleep blocks only this Timer's own thread, and at 2000 ms it ends
                        // before the next 3000 ms run is due.
                        Thread.sleep(2000);
                        isNotifyingDataSet = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        isNotifyingDataSet = false;
                    }


                }
            }, 0, 3000);
        }
    }

    private void freeHashMapEntries() {
        List<String> modelKeys = new ArrayList<String>(modelHashMap.keySet());
        for (int i = 0; i < modelKeys.size(); i++) {
            String tempKey = modelKeys.get(i);
            if (modelHashMap.containsKey(tempKey)) {
                modelHashMap.remove(tempKey);
            }
            if (distanceHashMap.containsKey(tempKey)) {
                distanceHashMap.remove(tempKey);
            }

        }
    }

    /**
     * If the time difference between current time and the
     * last updated time of the reading is more than 60 sec
     * we remove the model from hashmap and notify the recyclerview
     * to remove the same
     */
    private synchronized void checkForStaleReadings() {
        // Synchronized on the fragment, as processIncomingReadings is, so a pruning pass never
        // interleaves with a reading being merged into the maps.
        long currentTime = System.currentTimeMillis();
        // Keys are copied to a list first, so removing entries inside the loop does not disturb
        // iteration over the map's key set.
        List<String> modelKeys = new ArrayList<String>(modelHashMap.keySet());
        for (int i = 0; i < modelKeys.size(); i++) {
            String tempKey = modelKeys.get(i);
            if (modelHashMap.containsKey(tempKey) && distanceHashMap.containsKey(tempKey)) {
                TrackerDistance temp = distanceHashMap.get(tempKey);
                if (temp != null) {
                    // Integer division truncates and the test is > 60, so an entry must be at
                    // least 61 s old; with checks every 60 s a silent button can stay listed about
                    // two minutes, e.g. heard just after a check at t, it is 59 s old at t+60 and
                    // only removed at t+120.
                    long seconds = Math.abs(currentTime - temp.getUpdatedTime()) / 1000;
                    if (seconds > 60) {
                        //deleting the model item from the recycler view, if reading for this button
                        // was not updated in the last 60 seconds
                        final ResQHashModel tempModel = modelHashMap.get(tempKey);
                        modelHashMap.remove(tempKey);
                        distanceHashMap.remove(tempKey);
                        // Once detached there is no activity, and no list to update.
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    adapter.removeItem(tempModel);


                                }
                            });

                    }
                }
            }
        }


    }


    /**
     * The Intent is processed synchronously on the caller's thread during onNext, and only while
     * observing; before startObservingCurrentIntent only the latest Intent is kept, and it is
     * replayed on subscribe.
     */
    public void updateCurrentIntent(Intent intent) {
        currentIntent = intent;
        subject.onNext(currentIntent);
    }

    private Observable<Intent> getCurrentIntentAsObservable() {
        return subject;
    }

    /**
     * Unlike onDetach, this also replaces both maps with empty ones and clears every adapter item
     * on the UI thread, so the list is empty on the next start.
     */
    public void StopObservingCurrentIntent() {

        if (App.Debug) {
            Log.d(TAG, "Button Type Stop Observing Events");
        }
        if (compositeDisposable != null) {
            compositeDisposable.dispose();
            compositeDisposable = null;
            stopTimerTasks();
            modelHashMap = new HashMap<>();
            distanceHashMap = new HashMap<>();
        }
        if (adapter != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    adapter.removeallItems();
                }
            });
        }
    }

    public void startObservingCurrentIntent() {
        // A non-null compositeDisposable means observing is already active, so repeated calls do
        // nothing; the maps are reset first so readings from an earlier session are not merged
        // into new ones.
        if (compositeDisposable == null) {
            modelHashMap = new HashMap<>();
            distanceHashMap = new HashMap<>();
            startTimerTasks();
            compositeDisposable = new CompositeDisposable();

            compositeDisposable.add(getCurrentIntentAsObservable()
                    .subscribe(new Consumer<Intent>() {
                                   @Override
                                   public void accept(Intent intent) throws Exception {
                                       sendIntentForProcessing(intent);
                                   }
                               }
                            , new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {

                                }
                            }));
        }
    }

    private void sendIntentForProcessing(Intent intent) {
        // processIncomingReadings runs right here, on the thread delivering the Intent, and does
        // all the map and adapter work; subscribeOn and observeOn only govern the returned
        // Observable.
        compositeDisposable.add(processIncomingReadings(intent)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResQHashModel>() {
                               @Override
                               public void accept(ResQHashModel resQHashModel) throws Exception {
                               }
                           }
                        , new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                            }
                        }));
    }

    @Override
    public void onDetach() {

        callback = null;
        if (App.Debug) {
            Log.d(TAG, "ButtonType Detach");
        }
        // Setting it to null lets startObservingCurrentIntent subscribe again, and start the
        // timers stopped here, later.
        if (compositeDisposable != null) {
            compositeDisposable.dispose();
            compositeDisposable = null;
            stopTimerTasks();
        }
        super.onDetach();
    }

    /*
        This function will contain all logic to process the incoming
        values from the scanner.
        It will push them into the list and notify the adapter.
     */
    private synchronized Observable<ResQHashModel> processIncomingReadings(Intent intent) {
        // US symbols force a dot as decimal separator so Double.valueOf can parse the formatted
        // text; "#.##" keeps at most two places, e.g. 3.4725 becomes "3.47".
        DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        //retrieving the uuid, major and minor from the intent received and creating the key from the same.
        int major = intent.getIntExtra("major", 0x0000);
        int minor = intent.getIntExtra("minor", 0x0000);
        // Readings from one transmitter share this key, e.g. uuid U, major 1, minor 2 give
        // "U:1:2"; a missing uuid becomes the text "null" in the key.
        String key = intent.getStringExtra("uuid") + ":" + major + ":" + minor;

        // Only named readings broadcast no more than 1000 ms ago are handled; a missing bcastTime
        // defaults to 0, far in the past, so such Intents are ignored and fall through to the
        // return below.
        if (!(intent.getStringExtra("name") == null || intent.getStringExtra("name").isEmpty())
                && (System.currentTimeMillis() - intent.getLongExtra("bcastTime", 0)) <= 1000) {
            if (App.Debug) {
                Log.d(TAG, "ButtonType:" + key + " " + intent.getLongExtra("bcastTime", 0) + " Current Time:" + System.currentTimeMillis());
            }
            /**
             * check for Incoming Readings and check if they are
             * already present or new readings
             */
            if (modelHashMap.containsKey(key) || distanceHashMap.containsKey(key)) {
                ResQHashModel temp = modelHashMap.get(key);
                boolean toUpdate = false;
                TrackerDistance distanceTemp = distanceHashMap.get(key);
                //This is the distance to be updated with new readings
                double distanceCurrentReading = calculateDistance(intent.getIntExtra("txPower", -40), intent.getIntExtra("rssi", -100));
                double avgDistanceUpdated = 0;
                // Each new reading weighs half against everything before it, e.g. stored average
                // 2.0 and reading 4.0 give 3.0, and a further 4.0 gives 3.5.
                avgDistanceUpdated = (distanceTemp.getAverageDistance() + distanceCurrentReading) / 2;
                distanceTemp.setAverageDistance(avgDistanceUpdated);

                long currentTimeTemp= System.currentTimeMillis();
                // The adapter item is replaced only if more than 200 ms passed since this key's
                // previous reading, or once its update counter exceeds 10, after which the counter
                // resets; other readings change only the maps.
                if (currentTimeTemp - distanceTemp.getUpdatedTime() > 200) {
                    toUpdate = true;
                }
                // The 200 ms test above must see the previous time, so the timestamp is refreshed
                // only after it.
                distanceTemp.setUpdatedTime(System.currentTimeMillis());
                distanceTemp.setRSSI(intent.getIntExtra("rssi", -100));
                distanceTemp.IncrementNoofUpdates();
                if (distanceTemp.getNoofUpdates() > 10) {
                    toUpdate = true;
                    distanceTemp.ResetNoofUpdates();

                }
                // The model shows the rounded average, while distanceHashMap keeps the unrounded
                // value for the next average.
                temp.setDISTANCE(Double.valueOf(df.format(avgDistanceUpdated)));
                temp.setRSSI(intent.getIntExtra("rssi", -100));
                modelHashMap.put(key, temp);
                distanceHashMap.put(key, distanceTemp);
                if (toUpdate) {
                    adapter.replaceItem(temp);
                }


            }
            /**
             * An entry with this key was not present
             */
            else {

                ResQHashModel resQHashModel;
                double distance;
                resQHashModel = new ResQHashModel();

                distance = calculateDistance(intent.getIntExtra("txPower", -40), intent.getIntExtra("rssi", -100));
                double roundedDistance = Double.valueOf(df.format(distance));


                resQHashModel.setHASH_KEY(key);
                resQHashModel.setRSSI(intent.getIntExtra("rssi", -100));
                resQHashModel.setTX_POW(intent.getIntExtra("txPower", -40));
                resQHashModel.setDISTANCE(roundedDistance);
                if (!(intent.getStringExtra("name") == null || intent.getStringExtra("name").isEmpty())) {
                    ButtonInfo buttonInfo = new ButtonInfo();
                    buttonInfo.setName(intent.getStringExtra("name"));
                    buttonInfo.setDescription(intent.getStringExtra("desc"));
                    resQHashModel.setButtonInfo(buttonInfo);
                }
                // The unrounded distance becomes the first average, and the current time starts
                // this key's 60 s stale clock.
                distanceHashMap.put(key, new TrackerDistance(distance, System.currentTimeMillis()));
                modelHashMap.put(key, resQHashModel);
                adapter.addToList(resQHashModel);
            }


        }

        return Observable.fromCallable(new Callable<ResQHashModel>() {
            @Override
            public ResQHashModel call() throws Exception {
                return null;
            }
        });
    }


    /**
     * This method calculates the approximate distance from the
     * transmit power and the received signal strength.
     */
    private double calculateDistance(int txpower, int rssi) {
        // A zero RSSI returns -1.0 instead, a value neither formula below can produce.
        if (rssi == 0) {
            return -1.0;
        }

        int power = Math.abs(txpower);
        // Signs are dropped, so ratioDB is |rssi| / |txPower|; a reading weaker than the reference
        // power gives a ratio above 1 and a larger distance.
        double ratioDB = (Math.abs(rssi) * 1.0) / (1.0 * power);
        double distance;
        // Below 1 the ratio is raised to the 10th power, e.g. rssi -30 with txPower -60 gives
        // 0.5^10 ≈ 0.00098, which rounds to 0.0.
        if (ratioDB < 1) {
            distance = Math.pow(ratioDB, 10);
            distance = Math.round(distance * 100);
            distance = distance / 100;

        } else {
            // At or above 1 the curve 0.89976·r^7.7095 + 0.111 is used, e.g. rssi -70 with txPower
            // -59 gives r ≈ 1.186 and about 3.47; both branches round to two decimals.
            distance = ((0.89976) * Math.pow(ratioDB, 7.7095) + 0.111);
            distance = Math.round(distance * 100);
            distance = distance / 100;
        }
        return distance;
    }
}
