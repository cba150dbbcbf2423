/*
 * Runs the app's main screen: three swipeable pages, each a list of information items filled from
 * a database cache and then from a paged server API. Each page from initView owns an adapter and a
 * Handler. Refresh and load-more call loadData, which queries the server, builds AppInfo rows in
 * buildAppData and posts them to that page's Handler. The selected page mPosition and the per-page
 * paging arrays are shared by these callbacks. One timer polls weather and emergency notices every
 * five minutes. Another rotates an advert gallery every five seconds and pauses with the activity.
 * Detail screens report attention back through updateListItem.
 */
package com.galravia.attention.shanghai;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.galravia.attention.shanghai.holder.ViewHolder;
import com.galravia.attention.shanghai.model.AppInfo;
import com.galravia.attention.shanghai.util.DatabaseHelper;
import com.galravia.attention.shanghai.util.HttpHelper;
import com.galravia.attention.shanghai.util.Utils;
import com.galravia.attention.shanghai.view.MainListView;
import com.galravia.attention.shanghai.view.MarqueeTextView;
import com.galravia.attention.shanghai.view.TopCropImageView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class Main extends Activity {

    /**
     * Request code for the detail and weather screens; onActivityResult handles only this code.
     */
    private static final int DETAIL = 0;
    /**
     * Message codes for a page's Handler: LOAD_DATA_FINISH appends a load-more result, and
     * REFRESH_DATA_FINISH replaces the list.
     */
    private static final int LOAD_DATA_FINISH = 10;
    private static final int REFRESH_DATA_FINISH = 11;

    private ViewPager mViewPager;
    private LinearLayout mDotsLayout;
    private RelativeLayout mHeader;
    private ImageView mHeaderTitle;
    private ImageView mBalloon;
    private ImageButton mBackTop;
    private Animation mBalloonAnimation;

    private MainViewPagerAdatper mViewPagerAdapter;

    private DatabaseHelper db;

    /**
     * Set in onCreate from the application context; it is static, so other classes can read it
     * once this screen has been created.
     */
    public static String PACKAGE_NAME;

    /**
     * Both arrays are indexed by page position. The length of mHeaderTitleImages sets how many
     * list pages initViewPager builds, so every per-page array needs that same length, three.
     */
    private int[] mHeaderBgs = {R.color.ilsh_main_header_0, R.color.ilsh_main_header_1,
            R.color.ilsh_main_header_2};
    private int[] mHeaderTitleImages = {R.drawable.ilsh_main_title_0, R.drawable.ilsh_main_title_1,
            R.drawable.ilsh_main_title_2};
    /**
     * Index of the selected page, 0 at start. loadData, the back-to-top and header clicks,
     * onResume and updateListItem all act on the page it names.
     */
    private int mPosition = 0;

    /**
     * Holds the inflated page views in page order. The pager adapter is given this same list, and
     * the views stay here while the pager removes them from its container.
     */
    private ArrayList<View> mViews = new ArrayList<View>();
    /**
     * Placeholder color and image for each page, shown when a page has no cached list.
     */
    private int[] mListViewBackgroundColors = {R.color.ilsh_main_listview_0,
            R.color.ilsh_main_listview_1, R.color.ilsh_main_listview_2};
    private int[] mListViewBackgroundImages = {R.drawable.ilsh_main_list_0,
            R.drawable.ilsh_main_list_1, R.drawable.ilsh_main_list_2};

    /**
     * Filled in onCreate with the telephony device id and sent as the user in list, attention and
     * unattention requests.
     */
    private String mImei = "";
    /**
     * Server action, current page number and comma-joined ids of the last fetched batch, one slot
     * per page; loadData puts all three into the query.
     */
    private String[] mAction = {"getInfoLists", "getInfoListByGrabTime", "getInfoListByUserId"};
    private int[] mPages = {1, 1, 1};
    private String[] mInfoIds = {"", "", ""};
    /**
     * Items per request. A fetched list of at least mPageSize - 1 rows keeps load-more on.
     */
    private int mPageSize = 15;

    ImageLoader imageLoader = ImageLoader.getInstance();

    private ImageView mWeatherIcon;
    private TextView mWeatherTemperature;

    private ViewFlipper mEmergencyFlipper;
    private MarqueeTextView mEmergency;
    /**
     * Three frames for the emergency flipper; the first and last use the same drawable.
     */
    private int[] mEmergencyFlipperImages =
            {R.drawable.ilsh_main_emergency_tips_0, R.drawable.ilsh_main_emergency_tips_1,
                    R.drawable.ilsh_main_emergency_tips_0};
    /**
     * Created on the main thread with the activity, so the runnable that the emergency flow posts
     * from its helper thread runs there.
     */
    private Handler mEmergencyHandler = new Handler();

    private Gallery mAdvertGallery;
    /**
     * Next gallery index, computed on the advert timer thread and passed on in the "pos" message.
     */
    private int mAdvertGalleryPisition = 0;
    private ImageView mAdvertClose;
    private String[] mAdvertImages;
    private String[] mAdvertLinks;
    private RelativeLayout mAdvertLayout;
    /**
     * Starts true. onResume sets it false, and the watcher thread in initAdvert then wakes the
     * paused advert task once and sets it back to true.
     */
    private boolean mAdvertTimeFlag = true;
    /**
     * Advert rotation timer; mScanTimer drives the weather and emergency poll. onDestroy cancels
     * both.
     */
    private Timer mAdvertTimer = new Timer();
    private Timer mScanTimer = new Timer();
    private AdvertTimerTask mAdvertTimerTask;
    private Thread mAdvertTimeThread = null;
    /**
     * Created with the activity on the main thread, so AdvertTimerTask, which runs on the timer
     * thread, moves the gallery through it.
     */
    private final Handler mAdvertGalleryHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    mAdvertGallery.setSelection(msg.getData().getInt("pos"));
            }
        }
    };
    /**
     * Set in onDestroy; it ends the watcher thread's loop.
     */
    private boolean mAdvertIsExit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UmengUpdateAgent.update(this);
        // requestWindowFeature has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ilsh_main);
        PACKAGE_NAME = getApplicationContext().getPackageName();
        // db is made before initViewPager, since initView reads the cache from it.
        db = new DatabaseHelper(getApplicationContext());
        // mImei is set before any load can send it.
        mImei = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        initViewPager();
        initScanTask();
        // initAdvert creates mAdvertTimerTask, which onPause and onDestroy use.
        initAdvert();
        // 首次使用，添加引导层
        initGuide();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the advert watcher thread wake the task that onPause stopped, within about 1.5 s.
        mAdvertTimeFlag = false;
        MobclickAgent.onResume(this);
        // Only the selected page is asked to check for a refresh.
        MainListView _ListView = (MainListView) mViews.get(mPosition).findViewById(R.id.listView);
        if (_ListView != null) {
            _ListView.checkRefresh();
        }
    }

    public void onPause() {
        super.onPause();
        // The advert task's next run blocks in its wait loop until resume sets the condition
        // again.
        mAdvertTimerTask.timeCondition = false;
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timers and the advert watcher end with the screen. A paused advert task is woken so
        // that its timer thread can end too.
        mScanTimer.cancel();
        mAdvertTimer.cancel();
        mAdvertIsExit = true;
        synchronized (mAdvertTimerTask) {
            mAdvertTimerTask.timeCondition = true;
            mAdvertTimerTask.notifyAll();
        }
        // The database is closed after the timers are cancelled.
        db.closeDB();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case DETAIL:
                Bundle _bundle = data.getExtras();
                // -1 means there is no list row. The emergency detail is opened with position -1,
                // so its result changes no row. attention defaults to 0.
                int _position = _bundle.getInt("position", -1);
                int _attention = _bundle.getInt("attention", 0);
                if (_position != -1) {
                    updateListItem(_position, _attention);
                }
                break;
        }
    }

    private void initViewPager() {

        mHeader = (RelativeLayout) findViewById(R.id.header);
        mHeaderTitle = (ImageView) findViewById(R.id.headerTitle);

        mBackTop = (ImageButton) findViewById(R.id.backTop);
        // Scrolls the selected page's list back to its first item.
        mBackTop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((MainListView) (mViews.get(mPosition)).findViewById(R.id.listView))
                        .smoothScrollToPosition(0);
            }
        });

        mBalloon = (ImageView) findViewById(R.id.balloon);
        mBalloonAnimation = AnimationUtils.loadAnimation(this, R.anim.ilsh_balloon);
        mBalloonAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // Hides the balloon again after each BalloonPrompt run.
            @Override
            public void onAnimationEnd(Animation animation) {
                mBalloon.setVisibility(View.GONE);
            }
        });

        LayoutInflater _Inflater = LayoutInflater.from(this);

        // Builds one page per header title, three in all. Each page's list is filled from the
        // cache before the pager is attached.
        for (int i = 0; i < mHeaderTitleImages.length; i++) {
            mViews.add(initView(i, _Inflater.inflate(R.layout.ilsh_main_list, null)));
        }

        mViewPagerAdapter = new MainViewPagerAdatper(mViews);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewPager.setAdapter(mViewPagerAdapter);
        // With three pages and a limit of 1, the page two away from the selected one is removed
        // from the container. Its view object stays in mViews and is added back as it was.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Stores the page for the other callbacks, then sets the header color, the title
                // image and the one selected dot.
                mPosition = position;

                mHeader.setBackgroundResource(mHeaderBgs[position]);
                mHeaderTitle.setImageResource(mHeaderTitleImages[position]);

                for (int i = 0; i < mDotsLayout.getChildCount(); i++) {
                    if (i == position) {
                        mDotsLayout.getChildAt(i).setSelected(true);
                    } else {
                        mDotsLayout.getChildAt(i).setSelected(false);
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The dots are built after the listener is set but before any page change can fire it.
        mDotsLayout = (LinearLayout) findViewById(R.id.viewPagerDots);
        initDots(mViews.size());

        // Tapping the header refreshes the selected page's list.
        mHeader.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MainListView _ListView =
                        (MainListView) (mViews.get(mPosition)).findViewById(R.id.listView);
                _ListView.Refresh();
            }
        });
    }

    /**
     * Builds one page: it loads the cached list, makes an adapter and a Handler that applies load
     * results, and wires refresh, load-more and item clicks. It returns the same view, tagged
     * "Pager_" plus the index.
     */
    private View initView(final int pIndex, View pView) {

        List<AppInfo> _List = new ArrayList<AppInfo>();

        // Cache keys are 1-based, so page 0 reads key 1. A missing entry or a code other than 1
        // leaves the list null.
        JSONObject jsonInitLists = db.getInfoLists(pIndex + 1);
        if ((null != jsonInitLists) && (1 == jsonInitLists.optInt("code"))) {
            _List = buildAppData(jsonInitLists.optJSONArray("data"), pIndex);
        } else {
            _List = null;
        }

        final ImageView _ListViewBackground = (ImageView) pView.findViewById(R.id.listViewBackground);
        final MainListView _ListView = (MainListView) pView.findViewById(R.id.listView);
        final MainListViewAdapter _Adapter = new MainListViewAdapter(Main.this, _List);

        // With no cache the page shows its placeholder color and image; the adapter makes an empty
        // list of its own.
        if (_List == null) {
            _ListViewBackground.setBackgroundResource(mListViewBackgroundColors[pIndex]);
            _ListViewBackground.setImageResource(mListViewBackgroundImages[pIndex]);
        }

        _ListView.setLabel("List_" + pIndex);
        _ListView.setAdapter(_Adapter);

        // Created on the main thread, so results that loadData posts update the adapter and the
        // list there. It captures this page's adapter, list and background, so each page's results
        // reach only its own views.
        final Handler _Handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case LOAD_DATA_FINISH:
                        if ((null != _Adapter) && (null != msg.obj)) {
                            // Load-more appends. A null result only ends the loading state.
                            _Adapter.mList.addAll((ArrayList<AppInfo>) msg.obj);
                            _Adapter.notifyDataSetChanged();
                        }
                        _ListView.onLoadMoreComplete();
                        break;
                    case REFRESH_DATA_FINISH:
                        if (null != _Adapter) {
                            // A refresh with no rows clears the list and stops load-more; on page
                            // 2 the placeholder image comes back.
                            if (null == msg.obj) {
                                _ListView.setCanLoadMore(false);
                                _Adapter.mList.clear();
                                if (pIndex == 2) {
                                    _ListViewBackground.setImageResource(mListViewBackgroundImages[pIndex]);
                                }
                            } else {
                                if (pIndex == 2) {
                                    // setImageResource(0) clears the page 2 placeholder image once
                                    // rows arrive.
                                    _ListViewBackground.setImageResource(0);
                                }
                                // The new list object replaces the adapter's list rather than
                                // being copied into it.
                                _Adapter.mList = (ArrayList<AppInfo>) msg.obj;
                                // Example with mPageSize 15: 14 rows keep load-more on, and 13
                                // turn it off. A full page of 15 with one type 7 entry, which
                                // buildAppData leaves out, still gives 14.
                                if (_Adapter.mList.size() < mPageSize - 1) {
                                    _ListView.setCanLoadMore(false);
                                } else {
                                    _ListView.setCanLoadMore(true);
                                }
                            }
                            _Adapter.notifyDataSetChanged();
                        }
                        _ListView.onRefreshComplete();
                        break;
                }
            }
        };

        // Refresh is loadData type 0 and load-more is type 1; both answer on this page's Handler.
        _ListView.setOnRefreshListener(new MainListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(0, _Handler);
            }
        });

        _ListView.setOnLoadListener(new MainListView.OnLoadMoreListener() {
            public void onLoadMore() {
                loadData(1, _Handler);
            }
        });

        _ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppInfo _ai = (AppInfo) parent.getItemAtPosition(position);
                // Status adds 10 for read and 1 for attention, as updateListItem builds it. This
                // marks the item read and keeps its attention state, so an item under attention
                // becomes 11.
                _ai.setAppStatus(_ai.getAppAttentionStatus() + 10);
                Intent _Intent = new Intent();
                Bundle _Bundle = Utils.getDetailBundle(_ai);
                _Bundle.putInt("position", position);
                _Bundle.putInt("status", _ai.getAppStatus());

                // Type 7 items open the weather screen. Other items open the detail screen, and
                // their row text turns to the read color at once, without waiting for a rebind.
                if (_ai.getAppTypeId() == 7) {
                    _Intent.setClass(Main.this, Weather.class);
                } else {
                    _Intent.setClass(Main.this, Detail.class);
                    TextView _TypeName = (TextView) view.findViewById(R.id.typeName);
                    TextView _Title = (TextView) view.findViewById(R.id.title);
                    _TypeName.setTextColor(getResources().getColor(R.color.ilsh_main_list_read_text));
                    _Title.setTextColor(getResources().getColor(R.color.ilsh_main_list_read_text));
                }

                _Intent.putExtras(_Bundle);
                // Both screens open for a result, so onActivityResult can update the row at
                // "position".
                startActivityForResult(_Intent, DETAIL);
            }
        });

        _ListView.setItemsCanFocus(true);
        // Load-more starts on only when the cache gave at least mPageSize - 1 rows; refresh is
        // always on.
        _ListView.setCanLoadMore(_List != null && _List.size() >= mPageSize - 1);
        _ListView.setCanRefresh(true);
        _ListView.setAutoLoadMore(true);
        _ListView.setMoveToFirstItemAfterRefresh(true);
        _ListView.setDoRefreshOnUIChanged(true);

        pView.setTag("Pager_" + pIndex);
        return pView;
    }

    public void loadData(final int pType, final Handler pHandler) {

        // Paging state is kept per page in slots indexed by the page selected when the load starts;
        // the answer is built and cached for that page even if the user swipes on meanwhile. A
        // refresh (pType 0) resets the page to 1 and clears the sent ids. A load-more (pType 1)
        // adds one, so the third load-more on a page asks for page 4.
        final int _Position = mPosition;
        mPages[_Position] = pType == 0 ? 1 : mPages[_Position] + 1;
        mInfoIds[_Position] = pType == 0 ? "" : mInfoIds[_Position];

        // The ids string ends in a comma, for example "5,9,", as buildAppData builds it; after a
        // refresh reset it is empty.
        String _QueryString =
                "act=" + mAction[_Position] + "&page=" + mPages[_Position] + "&pageSize="
                        + mPageSize + "&userId=" + mImei + "&lastPageInfoIds="
                        + mInfoIds[_Position];

        // Without a connection no request is sent, and the Handler is answered at once with null.
        if (Utils.IsHaveInternet(Main.this)) {
            HttpHelper.get(_QueryString, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject jsonResult) {
                    // _List stays null on a bad code or when there are no rows, and the Handler
                    // treats both as no rows.
                    List<AppInfo> _List = null;
                    if ((null != jsonResult) && (1 == jsonResult.optInt("code"))) {
                        _List = buildAppData(jsonResult.optJSONArray("data"), _Position);
                    }
                    if (pType == 0) {
                        // Only a refresh overwrites the cache. The key is _Position + 1, the same
                        // 1-based key initView reads through db.getInfoLists(pIndex + 1).
                        db.setInfoLists(_Position + 1, jsonResult.toString());
                        Message _Msg = pHandler.obtainMessage(REFRESH_DATA_FINISH, _List);
                        pHandler.sendMessage(_Msg);
                    } else if (pType == 1) {
                        if (_List == null) {
                            // A load-more that returns nothing shows a short toast; the Handler
                            // then only ends the loading state.
                            Toast.makeText(Main.this, "没有更多", Toast.LENGTH_SHORT).show();
                        }
                        Message _Msg = pHandler.obtainMessage(LOAD_DATA_FINISH, _List);
                        pHandler.sendMessage(_Msg);
                    }
                }
            });
        } else {
            if (pType == 0) {
                // A refresh without a connection reaches the Handler as null, so the page's list
                // is cleared.
                Message _Msg = pHandler.obtainMessage(REFRESH_DATA_FINISH, null);
                pHandler.sendMessage(_Msg);
            } else if (pType == 1) {
                // The page that was not loaded is asked for again by the next load-more.
                mPages[_Position]--;
                Message _Msg = pHandler.obtainMessage(LOAD_DATA_FINISH, null);
                pHandler.sendMessage(_Msg);
            }
            // The network toast is shown for both load types.
            Toast.makeText(Main.this, "  ∑ ( ;￣Д￣ )     网速不给力...  ", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null for a missing or empty array, so callers treat "no items" and "no data" the
     * same way. A non-empty array also rewrites mInfoIds for page pIndex.
     */
    private ArrayList<AppInfo> buildAppData(JSONArray jsonData, int pIndex) {

        ArrayList<AppInfo> _List = new ArrayList<AppInfo>();

        if ((null == jsonData) || (jsonData.length() < 1)) {
            _List = null;
        } else {

            // The ids are reset only for a non-empty array, so an empty answer keeps the previous
            // ids.
            mInfoIds[pIndex] = "";

            for (int i = 0; i < jsonData.length(); i++) {
                // Retrieve JSON Objects
                JSONObject jsonAppInfo = jsonData.optJSONObject(i);
                // Every id goes into the string, type 7 entries too, each followed by a comma: ids
                // 5 and 9 give "5,9,".
                mInfoIds[pIndex] += jsonAppInfo.optString("id") + ",";
                // Type 7 entries are left out of the rows, so a non-empty array whose entries are
                // all type 7 gives an empty list, not null.
                if (jsonAppInfo.optInt("type_id") != 7) {
                    AppInfo ai = new AppInfo();

                    int id = jsonAppInfo.optInt("id");
                    String typeName = jsonAppInfo.optString("type_name");
                    String grabDate = Utils.formatGrabDate(jsonAppInfo.optLong("grab_date"));
                    String attentionNum = "";

                    // The status stored in the database sets the item's starting read and
                    // attention state.
                    int status = db.getStatus(id);

                    // Page 0 shows attention counts and no date. Page 2 shows the attention date
                    // and a fixed label in place of the type name.
                    switch (pIndex) {
                        case 0:
                            attentionNum = jsonAppInfo.optString("attentionNum");
                            grabDate = "";
                            break;
                        case 2:
                            grabDate = Utils.formatGrabDate(jsonAppInfo.optLong("attention_date"));
                            typeName = "已关心";
                            // Items on page 2 are always under attention: a read item (10 or more)
                            // becomes 11, and any other becomes 1.
                            if (status >= 10) {
                                status = 11;
                            } else {
                                status = 1;
                            }
                            break;
                        default:
                            break;
                    }

                    // A non-empty date goes in front of the type name, separated by two spaces.
                    if (!Utils.isEmpty(grabDate)) {
                        typeName = grabDate + "  " + typeName;
                    }

                    ai.setAppTitle(jsonAppInfo.optString("title"));
                    ai.setAppInduction(jsonAppInfo.optString("induction"));
                    // Strips brackets, quotes and backslashes, then keeps the part before the
                    // first comma, so ["a\/1.jpg","b.jpg"] becomes a/1.jpg.
                    ai.setAppImage(jsonAppInfo.optString("images_urls").replaceAll("[\\[\\]\"\\\\]",
                            "").split(",", 2)[0]);
                    // The AQI text is always empty for rows built here.
                    ai.setAppAQI("");
                    ai.setAppId(id);
                    ai.setAppTypeId(jsonAppInfo.optInt("type_id"));
                    ai.setAppSubjectId(jsonAppInfo.optInt("subject_id"));
                    ai.setAppPostTime(jsonAppInfo.optLong("post_time"));
                    ai.setAppGrabDate(grabDate);
                    ai.setAppTypeName(typeName);
                    ai.setAppStatus(status);
                    ai.setAppAttentionNum(attentionNum);
                    // 添加AppInfo数据
                    _List.add(ai);
                }
            }
        }

        return _List;
    }

    /**
     * Binds AppInfo items to list rows for one page. The page's Handler replaces or appends to
     * mList directly and then calls notifyDataSetChanged.
     */
    private class MainListViewAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        /**
         * Never null after construction, because a null list is swapped for an empty one.
         */
        public List<AppInfo> mList;

        public MainListViewAdapter(Context pContext, List<AppInfo> pList) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(pContext);
            if (pList != null) {
                mList = pList;
            } else {
                mList = new ArrayList<AppInfo>();
            }
        }

        public int getCount() {
            return mList.size();
        }

        public Object getItem(int position) {
            return mList.get(position);
        }

        /**
         * Row ids are list positions, not item ids.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View _View = null;
            // Rows are recycled with a ViewHolder; a recycled view keeps its holder in its tag.
            if (getCount() != 0) {
                ViewHolder _Holder;
                if (convertView == null) {
                    // Creates a ViewHolder and store references to the child views
                    _Holder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.ilsh_main_list_item,
                            null);
                    _Holder.mListItem = (LinearLayout) convertView.findViewById(R.id.listItem);
                    _Holder.mListItemBg = (LinearLayout) convertView.findViewById(R.id.listItemBg);
                    _Holder.mListItemHead = (RelativeLayout) convertView.findViewById(R.id.listItemHead);
                    _Holder.mId = (TextView) convertView.findViewById(R.id.id);
                    _Holder.mTypeId = (TextView) convertView.findViewById(R.id.typeId);
                    _Holder.mSubjectId = (TextView) convertView.findViewById(R.id.subjectId);
                    _Holder.mTypeName = (TextView) convertView.findViewById(R.id.typeName);
                    _Holder.mAttentionNum = (TextView) convertView.findViewById(R.id.attentionNum);
                    _Holder.mAttentionStatus =
                            (ImageButton) convertView.findViewById(R.id.attentionStatus);
                    _Holder.mTitle = (TextView) convertView.findViewById(R.id.title);
                    _Holder.mInduction = (TextView) convertView.findViewById(R.id.induction);
                    _Holder.mImage = (TopCropImageView) convertView.findViewById(R.id.image);
                    _Holder.mAQI = (TextView) convertView.findViewById(R.id.aqi);
                    convertView.setTag(_Holder);
                } else {
                    // Get the ViewHolder back to get fast access to the TextViews
                    _Holder = (ViewHolder) convertView.getTag();
                }
                AppInfo ai = mList.get(position);

                _Holder.mId.setText(String.valueOf(ai.getAppId()));
                _Holder.mTypeId.setText(String.valueOf(ai.getAppTypeId()));
                _Holder.mSubjectId.setText(String.valueOf(ai.getAppSubjectId()));
                _Holder.mTypeName.setText(ai.getAppTypeName());
                _Holder.mAttentionNum.setText(ai.getAppAttentionNum());
                _Holder.mTitle.setText(ai.getAppTitle());
                _Holder.mInduction.setText(ai.getAppInduction());
                _Holder.mAQI.setText(ai.getAppAQI());

                _Holder.mListItemBg.setBackgroundResource(R.drawable.ilsh_main_list_item_bg);

                // Both color branches set the colors, because a recycled row may still carry the
                // other state's colors.
                if (ai.isRead()) {
                    _Holder.mTypeName
                            .setTextColor(getResources().getColor(R.color.ilsh_main_list_read_text));
                    _Holder.mTitle
                            .setTextColor(getResources().getColor(R.color.ilsh_main_list_read_text));
                } else {
                    _Holder.mTypeName.setTextColor(getResources().getColor(R.color.ilsh_type_name));
                    _Holder.mTitle.setTextColor(getResources().getColor(R.color.ilsh_title));
                }


                // The induction text is hidden for type 2 items and when it is empty.
                _Holder.mInduction.setVisibility(
                        (ai.getAppTypeId() != 2 && !Utils.isEmpty(ai.getAppInduction())) ?
                                View.VISIBLE : View.GONE
                );

                // Rows without an image hide the image view; otherwise ImageLoader loads the URL
                // into it.
                if (Utils.isEmpty(ai.getAppImage())) {
                    _Holder.mImage.setVisibility(View.GONE);
                } else {
                    _Holder.mImage.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(ai.getAppImage(), _Holder.mImage);
                }
                _Holder.mAttentionStatus.setSelected(ai.getAppAttentionStatus() == 1);
                // The tag carries the bound item, so the click handler and updateListItem reach
                // the item this row shows now, not one chosen by position.
                _Holder.mAttentionStatus.setTag(ai);

                _Holder.mAttentionStatus.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The count text is found through the button's parent layout.
                        TextView _num = (TextView) ((RelativeLayout) view.getParent()).findViewById(R.id.attentionNum);
                        AppInfo _ai = (AppInfo) view.getTag();
                        String _url = "";
                        // The state is toggled first and the code then branches on the new state.
                        // Turning it on plays the balloon and sends attentInformation; turning it
                        // off sends updAttenNotEff.
                        _ai.toggleAttentionStatus();
                        if (_ai.getAppAttentionStatus() == 1) {
                            BalloonPrompt();
                            view.setSelected(true);
                            // Counts exist only on page 0; elsewhere the text is empty and left
                            // alone. "12" becomes "13" when turned on and "11" when turned off.
                            if (!Utils.isEmpty(_ai.getAppAttentionNum())) {
                                _ai.setAppAttentionNum("" +
                                        (Integer.parseInt(_ai.getAppAttentionNum()) + 1));
                            }
                            _url = "act=attentInformation&infoId=" + _ai.getAppId() + "&user="
                                    + mImei;
                        } else {
                            view.setSelected(false);
                            if (!Utils.isEmpty(_ai.getAppAttentionNum())) {
                                _ai.setAppAttentionNum("" +
                                        (Integer.parseInt(_ai.getAppAttentionNum()) - 1));
                            }
                            _url = "act=updAttenNotEff&infoId=" + _ai.getAppId()
                                    + "&attention_user=" + mImei;
                        }
                        if (!Utils.isEmpty(_ai.getAppAttentionNum())) {
                            _num.setText(_ai.getAppAttentionNum());
                        }
                        // The new state is stored locally before the request is sent, and the
                        // server's answer is ignored.
                        db.replaceInfo(_ai);
                        HttpHelper.get(_url, null, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonResult) {}
                        });
                    }
                });

                _View = convertView;
            }

            return _View;
        }
    }

    /**
     * Pager adapter over the fixed list of page views. Each page object is its own view, so
     * isViewFromObject compares by identity.
     */
    private class MainViewPagerAdatper extends PagerAdapter {

        private ArrayList<View> mViews;

        /**
         * A null list leaves mViews unset.
         */
        public MainViewPagerAdatper(ArrayList<View> pViews) {
            if (pViews != null) {
                mViews = pViews;
            }
        }

        @Override
        public void destroyItem(ViewGroup pContainer, int pPosition, Object pObject) {
            pContainer.removeView((View) pObject);
        }

        @Override
        public int getCount() {
            return mViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup pContainer, int pPosition) {
            // Adds the stored view rather than building a new one, and returns it as the page
            // object.
            pContainer.addView(mViews.get(pPosition));
            return mViews.get(pPosition);
        }

        @Override
        public boolean isViewFromObject(View pView, Object pObject) {
            return pView == pObject;
        }
    }

    private View initDot() {
        return LayoutInflater.from(getApplicationContext()).inflate(R.layout.ilsh_main_dot, null);
    }

    private void initDots(int count) {
        for (int j = 0; j < count; j++) {
            mDotsLayout.addView(initDot());
        }
        // The first dot is selected to match start page 0.
        mDotsLayout.getChildAt(0).setSelected(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the exit confirmation, and the key is not passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitILSH();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void exitILSH() {
        new AlertDialog.Builder(this)
        .setTitle("上海最关心")
        .setMessage("确认要退出应用吗？")
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Main.this.finish();
                // Confirming finishes the activity and then ends the process.
                System.exit(0);
            }
        })
        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
        .show();
    }

    private void initScanTask() {
        mWeatherIcon = (ImageView) findViewById(R.id.weatherIcon);
        mWeatherTemperature = (TextView) findViewById(R.id.temperature);
        mWeatherIcon.setOnClickListener(new WeatherListener());
        mWeatherTemperature.setOnClickListener(new WeatherListener());
        mEmergencyFlipper = (ViewFlipper) findViewById(R.id.emergencyFlipper);
        mEmergency = (MarqueeTextView) findViewById(R.id.emergency);
        mEmergencyFlipper.setOnClickListener(new EmergencyListener());
        mEmergency.setOnClickListener(new EmergencyListener());

        // Created on the main thread. The timer task only posts to it, so the requests and view
        // changes run on the main thread.
        final Handler scanHandler = new Handler();
        TimerTask scanTask = new TimerTask() {

            public void run() {
                scanHandler.post(new Runnable() {
                    public void run() {
                        HttpHelper.get("act=getTodayWeather", null, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonResult) {
                                // Answers with code 1 are cached. The first todayWeather entry
                                // then sets the icon and temperature: its field "1" goes through
                                // Utils.getWeatherType, whose second element completes the
                                // drawable name, and field "5" is shown with ℃.
                                if (jsonResult.optInt("code") == 1) {
                                    db.setWeather(jsonResult.toString());
                                    JSONObject _Data = jsonResult.optJSONObject("data");
                                    JSONObject _NowWeather =
                                            _Data.optJSONObject("induction").optJSONArray("todayWeather")
                                                    .optJSONObject(0);
                                    String[] _WeatherType = Utils.getWeatherType(_NowWeather.optString("1"));
                                    mWeatherIcon.setImageResource(getResources().getIdentifier("ilsh_weather_icon_"
                                                    + _WeatherType[1], "drawable", getPackageName())
                                    );
                                    mWeatherTemperature.setText(_NowWeather.optString("5") + "℃");
                                    // The data object becomes the tag that WeatherListener reads
                                    // when either view is tapped.
                                    mWeatherIcon.setTag(_Data);
                                    mWeatherTemperature.setTag(_Data);
                                }
                            }
                        });

                        // Emergencies are asked for only while none is on screen;
                        // EmergencyListener hides the flipper again.
                        if (mEmergencyFlipper.getVisibility() == View.GONE) {
                            HttpHelper.get("act=getEmergencyInfo", null, new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject jsonResult) {
                                    if (jsonResult.optInt("code") == 1) {
                                        JSONObject _Data = jsonResult.optJSONObject("data");

                                        // An id that db.getInfo already finds is not shown again.
                                        if (db.getInfo(_Data.optInt("id")) != null) {
                                            return;
                                        }

                                        final String _EmergencyTitle = _Data.optString("title");

                                        // The notice takes the weather's place until it is tapped.
                                        mWeatherIcon.setVisibility(View.GONE);
                                        mWeatherTemperature.setVisibility(View.GONE);
                                        mEmergencyFlipper.setVisibility(View.VISIBLE);

                                        // Each frame flips after 1 s. Flipping stops after 4 s on
                                        // the first child, the title, and the marquee starts.
                                        for (int i = 0; i < mEmergencyFlipperImages.length; i++) {
                                            ImageView iv = new ImageView(Main.this);
                                            iv.setBackgroundResource(mEmergencyFlipperImages[i]);
                                            mEmergencyFlipper.addView(iv);
                                        }
                                        mEmergencyFlipper.setAutoStart(false);
                                        mEmergencyFlipper.setFlipInterval(1000);
                                        mEmergencyFlipper.startFlipping();

                                        new Handler().postDelayed(new Runnable() {
                                            public void run() {
                                                mEmergencyFlipper.stopFlipping();
                                                mEmergencyFlipper.setDisplayedChild(0);
                                                // The helper thread only posts to mEmergencyHandler,
                                                // so the marquee starts on the main thread.
                                                new Thread() {
                                                    public void run() {
                                                        mEmergencyHandler.post(new Runnable() {
                                                            public void run() {
                                                                mEmergency.addText(_EmergencyTitle);
                                                                mEmergency.setDxAutomaticlly(5000);
                                                                mEmergency.start();
                                                            }
                                                        });
                                                    }
                                                }.start();
                                            }
                                        }, 1000 * 4);
                                        // Tag for EmergencyListener, which builds the detail
                                        // bundle from it.
                                        mEmergencyFlipper.setTag(_Data);
                                        mEmergency.setTag(_Data);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        };
        // The first run comes after 200 ms, then every 1000 * 60 * 5 = 300000 ms, or five minutes.
        mScanTimer.schedule(scanTask, 200L, 1000 * 60 * 5);
    }

    /**
     * Opens the weather screen from the data object in the tapped view's tag, which the weather
     * poll sets.
     */
    class WeatherListener implements View.OnClickListener {

        public void onClick(View view) {
            Intent intent = new Intent(Main.this, Weather.class);
            intent.putExtras(Utils.getDetailBundle((JSONObject) view.getTag()));
            startActivity(intent);
        }
    }

    /**
     * Tapping the flipper or the marquee dismisses the notice, brings back the weather views and
     * opens the notice's detail.
     */
    class EmergencyListener implements View.OnClickListener {

        public void onClick(View view) {
            mEmergencyFlipper.setVisibility(View.GONE);
            mEmergency.setVisibility(View.GONE);
            // The next emergency's title takes the place of this one.
            mEmergency.setText("");
            mWeatherIcon.setVisibility(View.VISIBLE);
            mWeatherTemperature.setVisibility(View.VISIBLE);
            Intent _Intent = new Intent(Main.this, Detail.class);
            Bundle _Bundle = Utils.getDetailBundle((JSONObject) view.getTag());
            // Position -1 tells onActivityResult there is no list row to update.
            _Bundle.putInt("position", -1);
            _Bundle.putInt("status", 0);
            _Intent.putExtras(_Bundle);
            startActivityForResult(_Intent, DETAIL);
        }
    }

    /**
     * Runs on the advert timer thread. It waits while rotation is paused, then asks the main
     * thread to show the next gallery image.
     */
    class AdvertTimerTask extends TimerTask {

        /**
         * onPause sets it false; the watcher thread and onDestroy set it true and call notifyAll
         * under this task's lock.
         */
        public volatile boolean timeCondition = true;

        public void run() {
            synchronized (this) {
                while (!timeCondition) {
                    try {
                        // Sleeps 100 ms, then waits for notifyAll; the loop checks the condition
                        // again after each wake.
                        Thread.sleep(100);
                        wait();
                    } catch (InterruptedException e) {
                        // Clears the interrupt flag and goes back to the check.
                        Thread.interrupted();
                    }
                }
            }
            try {
                // The index wraps to the start: with 3 images and item 2 selected, the next is 0.
                mAdvertGalleryPisition =
                        (mAdvertGallery.getSelectedItemPosition() + 1) % mAdvertImages.length;

                Message msg = new Message(); // message
                Bundle data = new Bundle();
                data.putInt("pos", mAdvertGalleryPisition);
                msg.setData(data);
                msg.what = 1; // set message type
                // The main-thread handler applies the selection, since the gallery is a view.
                mAdvertGalleryHandler.sendMessage(msg); // send message

            } catch (Exception e) {
                // A failure only skips this turn; the next scheduled run tries again.
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows each advert image URL in a recycled or newly inflated ImageView; the count follows
     * mAdvertImages.
     */
    private class AdvertGalleryAdapter extends BaseAdapter {

        public int getCount() {
            return mAdvertImages.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = (ImageView) getLayoutInflater()
                        .inflate(R.layout.ilsh_main_advert_item, parent, false);
            }
            imageLoader.displayImage(mAdvertImages[position], imageView);
            return imageView;
        }
    }

    private void initAdvert() {
        mAdvertLayout = (RelativeLayout) findViewById(R.id.advertLayout);
        mAdvertGallery = (Gallery) findViewById(R.id.advertGallery);
        mAdvertGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(Main.this, Browser.class);
                Bundle bundle = new Bundle();
                // The link index matches the image index.
                bundle.putString("url", mAdvertLinks[position]);
                bundle.putString("title", "");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        mAdvertClose = (ImageView) findViewById(R.id.advertClose);
        // Closing only hides the layout; the timers keep running.
        mAdvertClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mAdvertLayout.setVisibility(View.GONE);
            }
        });
        // Created before the request, so onPause and onDestroy have a task even when no advert
        // arrives.
        mAdvertTimerTask = new AdvertTimerTask();

        // Only an answer with code 1 fills the gallery and starts the timer and the watcher
        // thread.
        HttpHelper.get("act=getAdvertInfo&position_id=22", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonResult) {
                if (jsonResult.optInt("code") == 1) {
                    JSONObject _Data = jsonResult.optJSONObject("data");
                    JSONArray _Images = _Data.optJSONArray("image_urls");
                    JSONArray _Links = _Data.optJSONArray("links");

                    mAdvertImages = new String[_Images.length()];
                    mAdvertLinks = new String[_Images.length()];

                    for (int i = 0; i < _Images.length(); i++) {
                        mAdvertImages[i] = _Images.optString(i);
                        // Images beyond the number of links reuse the first link: 3 images and 1
                        // link give link 0 three times.
                        if (i >= _Links.length()) {
                            mAdvertLinks[i] = _Links.optString(0);
                        } else {
                            mAdvertLinks[i] = _Links.optString(i);
                        }
                    }

                    mAdvertGallery.setAdapter(new AdvertGalleryAdapter());

                    mAdvertLayout.setVisibility(View.VISIBLE);
                    // The first step comes after 5 s, then one every 5 s.
                    mAdvertTimer.scheduleAtFixedRate(mAdvertTimerTask, 1000 * 5, 1000 * 5);
                    // Every 1.5 s, if onResume has cleared mAdvertTimeFlag, the watcher sets the
                    // task's condition, wakes it and sets the flag again, so each resume wakes the
                    // task once. It stops when onDestroy sets mAdvertIsExit.
                    mAdvertTimeThread = new Thread() {
                        public void run() {
                            while (!mAdvertIsExit) { // judge is or not exit
                                try {
                                    Thread.sleep(1500); // thread sleep 1.5 seconds
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                synchronized (mAdvertTimerTask) {
                                    if (!mAdvertTimeFlag) { // no canceled
                                        mAdvertTimerTask.timeCondition = true;
                                        mAdvertTimerTask.notifyAll(); // notify task handle
                                        mAdvertTimeFlag = true; // no pressed
                                    }
                                }
                            }
                        }
                    };
                    mAdvertTimeThread.start();
                }
            }
        });
    }

    private void BalloonPrompt() {
        mBalloon.setVisibility(View.VISIBLE);
        // Called when attention is turned on; the animation's end listener hides the balloon.
        mBalloon.startAnimation(mBalloonAnimation);
    }

    private void updateListItem(int _position, int _attention) {
        // Acts on the selected page's list. The row is found among the visible children by its
        // list position, so a row scrolled out of view gives null, and the NullPointerException
        // catch leaves everything as it was.
        MainListView _ListView = (MainListView) mViews.get(mPosition).findViewById(R.id.listView);
        try {
            int visiblePosition = _ListView.getFirstVisiblePosition();
            View _View = _ListView.getChildAt(_position - visiblePosition);
            ViewHolder _Holder = (ViewHolder) _View.getTag();
            // The row changes only when the result differs from the button. The count moves only
            // on page 0, the page that shows counts: "12" with attention 1 and the button off
            // becomes "13".
            if (_attention == 1 && _Holder.mAttentionStatus.isSelected() == false) {
                _Holder.mAttentionStatus.setSelected(true);
                if (mPosition == 0) {
                    _Holder.mAttentionNum.setText(""
                            + (Integer.parseInt(_Holder.mAttentionNum.getText().toString()) + 1));
                }
            } else if (_attention == 0 && _Holder.mAttentionStatus.isSelected() == true) {
                _Holder.mAttentionStatus.setSelected(false);
                if (mPosition == 0) {
                    _Holder.mAttentionNum.setText(""
                            + (Integer.parseInt(_Holder.mAttentionNum.getText().toString()) - 1));
                }
            }
            // The row's item takes the same state, so the row keeps it when it is bound again.
            AppInfo _ai = (AppInfo) _Holder.mAttentionStatus.getTag();
            _ai.setAppStatus((_ai.isRead() ? 10 : 0) + (_Holder.mAttentionStatus.isSelected() ? 1 : 0));
            _ai.setAppAttentionNum(_Holder.mAttentionNum.getText().toString());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void initGuide() {
        final SharedPreferences preferences = getSharedPreferences("first_pref", MODE_PRIVATE);
        Boolean isMainFirstIn = preferences.getBoolean("isMainFirstIn", true);
        // The guide overlay shows on each start until it is tapped once. The tap stores the flag
        // as false with commit, which writes at once, and removes the overlay.
        if (isMainFirstIn) {
            final RelativeLayout _main = (RelativeLayout) findViewById(R.id.main_layout);
            final View guideLayout = LayoutInflater.from(Main.this).inflate(R.layout.ilsh_main_guide,
                    _main, false);
            _main.addView(guideLayout);
            RelativeLayout _guide = (RelativeLayout) guideLayout.findViewById(R.id.main_guide_layout);
            _guide.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("isMainFirstIn", false);
                    editor.commit();
                    _main.removeView(guideLayout);
                }
            });
        }
    }

}
