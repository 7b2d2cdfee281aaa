/*
 * Builds a bottom panel for adjusting beauty or body-shape levels: a category tab row, a one-row
 * grid of level items, a seek bar with a numeric readout, and a compare button. The constructor
 * inflates and attaches the panel at once, pushed down out of view, and animateVisibility slides
 * it in or out. Each item's level is read from PrefsManager settings under the item's key. User
 * seek bar moves, compare presses and switches to the body category go out as messages to the
 * Handler given to setHandler. The current category picks the item list, the message ids and the
 * default level, and a tab click rebuilds the items in place.
 */
package com.syronix.android.moji.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syronix.android.common.R;
import com.syronix.android.faceswap.support.PrefsManager;
import com.syronix.android.moji.image.AnimationUtils2;
import com.syronix.android.moji.image.AppConfig;
import com.syronix.android.moji.image.ImageFileUtils;
import com.syronix.android.moji.image.ScreenUtils;
import com.syronix.android.moji.modeui.PreviewLayout;
import com.syronix.android.moji.view.recycler.BaseRecyclerAdapter;
import com.syronix.android.moji.view.recycler.RecyclerViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for clicks on the two category tabs. They are wired only when build is called with
 * showTab true.
 */
public class BeautyPanel implements View.OnClickListener {
   private static final String TAG = "b";
    /**
     * 美颜主界面UI.Beauty detail UI.
     */
    private View root;
    private LinearLayout bottomBar;
    private SeekBar levelSeekBar; //美颜调节seek bar.
    private TextView levelText;   //美颜调节显示当前level.
    private RecyclerView detailList;
    private ImageView compareButton;
    private BaseRecyclerAdapter<LevelItem> adapter;
    private TextView beautyTab;
    private ImageView beautyTabLine;
    /**
     * Backing list shared with the adapter, which is built on this same instance. buildItems
     * refills it in place, so the adapter and the click and seek bar listeners all index this list
     * by position.
     */
    private ArrayList<LevelItem> items = new ArrayList<>();
    /**
     * Set by onThemeChanged. Unselected items and tabs show white text and drawable level 1 when
     * true, and grey text and drawable level 2 when false.
     */
    private boolean whiteTheme;

    private TextView bodyTab;
    private ImageView bodyTabLine;
    /**
     * Starts at BEAUTY, so build always fills the beauty items first. Only a tab click changes it.
     */
    private Category category = Category.BEAUTY;

    /**
     * Message with arg1 is progress of level with {@link SeekBar}.
     */
    private Handler handler;
    /**
     * Makes the show animation replay the selected item's click once per animation; it is reset
     * when the animation ends.
     */
    private boolean alphaNotified;
    protected Context context;

    /**
     * Builds at once, so the context must be stored before build runs.
     */
    public BeautyPanel(Context context, ViewGroup parent, boolean showTab) {
        this.context = context;
        build(parent, showTab);
    }

    /**
     * Until a handler is set, progress, compare and mode messages are not sent, though the panel
     * still updates its own views.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Build progress items used by {@link #levelSeekBar}, which will be shown in {@link RecyclerView} from left to right.
     * <p>
     * You can override the method to supply more level items or remove items, and don't forget notify the data set changed
     * after you modify the data set.
     *
     * @return the items currently managed by this panel.
     */
    protected List<LevelItem> buildItems() {
        // Clears rather than replaces the list, because the adapter holds this exact instance.
        items.clear();

        // Each category adds six items. The order fixes each item's position, and for body items
        // the item click uses that position as the index into AppConfig.bodyLevelDefaults.
        switch (category) {
            case BEAUTY:
                items.add(new LevelItem(context.getString(R.string.beautyshot_all_title), R.drawable.beauty_all_level_list, "beauty_level"));
                items.add(new LevelItem(context.getString(R.string.beautyshot_face_title), R.drawable.beauty_face_level_list, "beauty_face_level"));
                items.add(new LevelItem(context.getString(R.string.beautyshot_eye_title), R.drawable.beauty_eye_level_list, "beauty_eye_level"));
                items.add(new LevelItem(context.getString(R.string.beautyshot_nose_title), R.drawable.beauty_nose_level_list, "beauty_nose_level"));
                items.add(new LevelItem(context.getString(R.string.beautyshot_soften_title), R.drawable.beauty_skin_morph_level_list, "beauty_morph_level"));
                items.add(new LevelItem(context.getString(R.string.beautyshot_eyebright_title), R.drawable.beauty_eyebright_level_list, "beauty_eyebright_level"));
                break;
            case BODY:
                // Body keys come from AppConfig.bodyLevelKeys by index. The key at index 5 is the
                // one whose readout is shown offset by 50.
                items.add(new LevelItem(context.getString(R.string.bodyShape_all_title), R.drawable.body_meiti_level_list, AppConfig.bodyLevelKeys[0]));
                items.add(new LevelItem(context.getString(R.string.bodyShape_stature_title), R.drawable.body_zenggao_level_list, AppConfig.bodyLevelKeys[1]));
                items.add(new LevelItem(context.getString(R.string.bodyShape_thigh_title), R.drawable.body_shoutui_level_list, AppConfig.bodyLevelKeys[2]));
                items.add(new LevelItem(context.getString(R.string.bodyShape_thin_title), R.drawable.body_shouyao_level_list, AppConfig.bodyLevelKeys[3]));
                items.add(new LevelItem(context.getString(R.string.bodyShape_breast_title), R.drawable.body_fengxiong_level_list, AppConfig.bodyLevelKeys[4]));
                items.add(new LevelItem(context.getString(R.string.bodyShape_kua_title), R.drawable.body_meikua_level_list, AppConfig.bodyLevelKeys[5]));
                break;
            default:
                break;
        }

        return items;
    }

    /**
     * Get a message id which will be send when the level of item is changed by seek bar.
     * <p>
     * The integer instance of arg1 of message is the progress value, use arg1 directly or use {@code obj} param of message to get level key.
     *
     * @return id of progress message.
     */
    protected int getProgressMessageId() {
        int id = 0;
        switch (category) {
            case BEAUTY:
                // Beauty and body levels use different ids, so one handler can tell which category
                // a progress message belongs to.
                id = 2000;
                break;
            case BODY:
                id = 3000;
                break;
            default:
                break;
        }
        return id;
    }

    /**
     * Get a message id which will be send when the {@link #compareButton} is pressed or released.
     * <p>
     * The Boolean instance of {@code obj} is true, the accompanying button is down, otherwise the button is up.
     *
     * @return id of compare message. 0 means none compare is handled.
     */
    protected int getCompareMessageId() {
        int id = 0;
        switch (category) {
            case BEAUTY:
            case BODY:
                // Both categories send compare presses under the same id.
                id = 2100;
                break;
            default:
                break;
        }
        return id;
    }

    /**
     * Get default level of item 0.
     *
     * @return level of the very first item.
     */
    protected int getDefaultLevel() {
        // Other beauty items default to 0; body items take their defaults from AppConfig.
        int level = 0;
        switch (category) {
            case BEAUTY:
                // With no stored value, the first beauty item starts at 50; the other beauty items
                // fall back to 0 in the item click.
                level = 50;
                break;
            case BODY:
                level = AppConfig.bodyLevelDefaults[0];
                break;
            default:
                break;
        }
        return level;
    }

    /**
     * Build UI with {@code root} as the root view of beauty detail UI, add {@code root} as the direct child of {@code parent},
     * so just using root for animating.
     *
     * @param parent the parent view that root is added as child.
     */
    public void build(ViewGroup parent, boolean showTab) {
        // Inflated without a parent; its layout params are supplied when it is added to parent
        // further down.
        root = LayoutInflater.from(context).inflate(R.layout.beauty_root, null);
        //Cancel click event.
        root.setOnClickListener(new View.OnClickListener() { //拦截全屏事件
            public void onClick(View paramView) {
            }
        });

        levelSeekBar = root.findViewById(R.id.beauty_seekbar);
        levelText = root.findViewById(R.id.beauty_level);
        bottomBar = root.findViewById(R.id.beauty_bottom);

        bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Intercept bottom bar click event.
            }
        });

        if (showTab) {
            beautyTab = root.findViewById(R.id.beautybar_catogery_beauty);
            beautyTab.setOnClickListener(this);
            beautyTabLine = root.findViewById(R.id.beautybar_catogery_beauty_line);
            // Posted so it runs after layout, when layout params exist. It centres the underline
            // under the text within half the screen width. For example, with a 1080 px screen, w
            // is 540; a 120 px text width gives mar = 210 on each side, leaving a 120 px line.
            beautyTabLine.post(new Runnable() {
                @Override
                public void run() {
                    int w = ScreenUtils.getScreenWidth(context) / 2;

                    int mar = (w - (int) beautyTab.getPaint().measureText(context.getString(R.string.beautytitle))) / 2;
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) beautyTabLine.getLayoutParams();
                    lp.setMargins(mar, 0, mar, 0);

                    beautyTabLine.setLayoutParams(lp);
                }
            });

            bodyTab = root.findViewById(R.id.beautybar_catogery_body);
            bodyTab.setOnClickListener(this);
            bodyTabLine = root.findViewById(R.id.beautybar_catogery_body_line);
            bodyTabLine.post(new Runnable() {
                @Override
                public void run() {
                    int w = ScreenUtils.getScreenWidth(context) / 2;

                    int mar = (w - (int) bodyTab.getPaint().measureText(context.getString(R.string.aiphoto_bottom_body))) / 2;
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bodyTabLine.getLayoutParams();
                    lp.setMargins(mar, 0, mar, 0);

                    bodyTabLine.setLayoutParams(lp);
                }
            });
        } else {
            // Without tabs, beautyTab and bodyTab stay null, and category can never become BODY.
            root.findViewById(R.id.beauty_bar_catogery).setVisibility(View.GONE);
            root.findViewById(R.id.beauty_bar_catogery_line).setVisibility(View.GONE);
        }

        //Fit the height of bottom bar to the screen.
        ViewGroup.LayoutParams lp = bottomBar.getLayoutParams();
        if (lp != null) {
            // The bottom bar's height is forced to ScreenUtils' available height, whatever the
            // layout file says.
            lp.height = ScreenUtils.getAvailableHeight(context, false);
            bottomBar.setLayoutParams(lp);
        }

        detailList = root.findViewById(R.id.beauty_detail);

        //Control click of {@link compareButton}.
        compareButton = root.findViewById(R.id.beauty_compare);
        compareButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press dims the button to half alpha and sends true; release or cancel restores
                // it and sends false. Returning true consumes the whole touch sequence, so the up
                // event is delivered here.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        compareButton.setAlpha(1.0f);
                        if (handler != null) {
                            // The Boolean goes in obj, which is where the compare message id's
                            // documentation says to read it.
                            handler.obtainMessage(getCompareMessageId(), false).sendToTarget();
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        compareButton.setAlpha(0.5f);
                        if (handler != null) {
                            handler.obtainMessage(getCompareMessageId(), true).sendToTarget();
                        }
                    default:
                        break;
                }

                return true;
            }

        });

        // Init data set of adapter.
        buildItems();

        // The item views are built in code below, so getLayoutId returns 0.
        adapter = new BaseRecyclerAdapter<LevelItem>(context, items) {

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createItemHolder(parent, viewType);
            }

            @Override
            public RecyclerViewHolder createItemHolder(ViewGroup parent, int viewType) {
                TextView levelView = new TextView(context);
                levelView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                        ImageFileUtils.dpToPx(context, 42)));
                levelView.setTextSize(10);
                levelView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                levelView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                levelView.setFocusable(true);
                levelView.setSingleLine(true);
                //Space between drawable and text.
                levelView.setCompoundDrawablePadding(ImageFileUtils.dpToPx(context, 3));
                return new RecyclerViewHolder(levelView);
            }

            @Override
            public void onBindItem(RecyclerViewHolder holder, int position) {
                LevelItem item = data.get(position);

                TextView levelView = (TextView) holder.getView();

                levelView.setText(item.label);
                Drawable beautyAllDrawable = context.getDrawable(item.iconRes);
                // setCompoundDrawables uses the drawable's own bounds, so they are set here to a
                // 24 dp square; without them the icon would not size as intended.
                beautyAllDrawable.setBounds(0, 0, ImageFileUtils.dpToPx(context, 24), ImageFileUtils.dpToPx(context, 24));
                levelView.setCompoundDrawables(null, beautyAllDrawable, null, null);
                // The drawable's level picks its look: 3 for the selected item, 1 for the white
                // theme, 2 otherwise.
                if (getSelectedPosition() == position) {
                    levelView.requestFocus();
                    beautyAllDrawable.setLevel(3);
                    levelView.setTextColor(context.getColor(R.color.color_design_pink));
                } else {
                    if (whiteTheme) {
                        beautyAllDrawable.setLevel(1);
                        levelView.setTextColor(Color.WHITE);
                    } else {
                        beautyAllDrawable.setLevel(2);
                        levelView.setTextColor(Color.parseColor("#666666"));
                    }
                }
            }

            @Override
            public int getLayoutId() {
                return 0;
            }

        };
        adapter.setListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Selects the item and redraws the whole list so the old selection loses its
                // highlight.
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
                // Stored level for the item's key. If none is stored, body items use
                // bodyLevelDefaults[position], beauty item 0 uses getDefaultLevel, and other
                // beauty items use 0. setProgress here is not from the user, so no progress
                // message is sent.
                int lastLevel = PrefsManager.getInstance(context)
                        .getIntOrDefault(items.get(position).key, category == Category.BODY ? AppConfig.bodyLevelDefaults[position] : position == 0 ? getDefaultLevel() : 0, PrefsManager.PrefsType.SETTING);
                levelSeekBar.setProgress(lastLevel);
                if (levelText != null) {
                    levelText.setAlpha(1.0f);
                    // This key's level is shown centred on zero: a progress of 70 reads 20, and 30
                    // reads -20.
                    if (AppConfig.bodyLevelKeys[5].equals(items.get(position).key)) {
                        levelText.setText(String.valueOf(lastLevel - 50));
                    } else {
                        levelText.setText(String.valueOf(lastLevel));
                    }
                }
            }
        });
        // The first item starts selected, matching the level loaded into the seek bar below.
        adapter.setSelectedPosition(0);

        // Span count equals the item count, so all items sit in one row, one per column; six items
        // give six columns.
        GridLayoutManager layoutManager = new GridLayoutManager(context, items.size());
        detailList.setLayoutManager(layoutManager);
        detailList.setAdapter(adapter);
        detailList.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Full width and anchored to the bottom of parent.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;
        parent.removeView(root);
        parent.addView(root, layoutParams);

        // Initial level of the first item, with the same offset display rule as the item click.
        int defautlLevel = PrefsManager.getInstance(context).getIntOrDefault(items.get(0).key, getDefaultLevel(), PrefsManager.PrefsType.SETTING);
        if (AppConfig.bodyLevelKeys[5].equals(items.get(0).key)) {
            levelText.setText(String.valueOf(defautlLevel - 50));
        } else {
            levelText.setText(String.valueOf(defautlLevel));
        }
        levelSeekBar.setProgress(defautlLevel);
        levelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (handler != null && fromUser) {
                    // Only the user's changes send the level, with the selected item key as obj;
                    // setProgress in code only shows a stored level.
                    handler.obtainMessage(getProgressMessageId(), progress, 0, items.get(adapter.getSelectedPosition()).key).sendToTarget();
                }
                if (levelText != null) {
                    levelText.setAlpha(1.0f);
                    // The readout follows the selected item, applying the offset of 50 for the
                    // body key at index 5.
                    if (AppConfig.bodyLevelKeys[5].equals(items.get(adapter.getSelectedPosition()).key)) {
                        levelText.setText(String.valueOf(progress - 50));
                    } else {
                        levelText.setText(String.valueOf(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (levelText != null) {
                    // The readout fades out over a second after the finger leaves the seek bar.
                    AnimationUtils2.fadeOut(levelText, 1000);
                }
            }
        });
        //Hide root at first time.
        root.setTranslationY(ImageFileUtils.dpToPx(context, 390));
    }

    @Override
    public void onClick(View v) {
        // A tab acts only when it changes the category. Only a switch to body sends the mode
        // message; returning to beauty sends none.
        if (v.getId() == R.id.beautybar_catogery_beauty) {
            if (category != Category.BEAUTY) {
                category = Category.BEAUTY;
                updateTabStyles();
                refreshItems();
            }
        } else if (v.getId() == R.id.beautybar_catogery_body) {
            if (category != Category.BODY) {
                category = Category.BODY;
                updateTabStyles();
                refreshItems();
                if (handler != null) {
                    handler.obtainMessage(getModeMessageId()).sendToTarget();
                }
            }
        }
    }

    /**
     * If body is active, the beauty tab's click path switches category and reloads the items
     * before the body tab is greyed out and disabled. This relies on the tabs existing, which
     * holds whenever category can be BODY.
     */
    public void disableBodyTab() {
        if (category == Category.BODY) {
            beautyTab.callOnClick();
        }
        if (bodyTab != null) {
            bodyTab.setTextColor(context.getColor(R.color.color_design_gray));
            bodyTab.setEnabled(false);
        }
    }

    /**
     * Re-enabling alone would leave the grey colour, so updateTabStyles restores the proper
     * colour.
     */
    public void enableBodyTab() {
        if (bodyTab != null) {
            bodyTab.setEnabled(true);
            updateTabStyles();
        }
    }

    /**
     * Expects beautyTab and beautyTabLine to exist; callers reach it only when the tabs were
     * built. A disabled body tab keeps its grey because the BEAUTY branch skips it.
     */
    private void updateTabStyles() {
        switch (category) {
            case BEAUTY:
                beautyTab.setTextColor(context.getColor(R.color.color_design_pink));
                beautyTabLine.setVisibility(View.VISIBLE);
                if (bodyTab != null && bodyTab.isEnabled()) {
                    bodyTab.setTextColor(whiteTheme ? Color.WHITE : Color.parseColor("#666666"));
                    bodyTabLine.setVisibility(View.INVISIBLE);
                }

                break;
            case BODY:
                if (bodyTab != null) {
                    bodyTab.setTextColor(context.getColor(R.color.color_design_pink));
                    bodyTabLine.setVisibility(View.VISIBLE);
                }
                beautyTab.setTextColor(whiteTheme ? Color.WHITE : Color.parseColor("#666666"));
                beautyTabLine.setVisibility(View.INVISIBLE);
                break;
        }
    }

    private void refreshItems() {
        // Selection goes back to item 0 before the data is swapped, so the selected position
        // cannot point past a shorter list.
        adapter.setSelectedPosition(0);
        adapter.setDataAndNotify(buildItems());
        ((GridLayoutManager) (detailList.getLayoutManager())).setSpanCount(adapter.getItemCount());
        int level = PrefsManager.getInstance(context).getIntOrDefault(items.get(0).key, getDefaultLevel(), PrefsManager.PrefsType.SETTING);
        // The readout updates through onProgressChanged only when this value differs from the
        // current progress.
        levelSeekBar.setProgress(level);
    }

    /**
     * Show slides the panel up from its measured height and fades it in over 200 ms. Hide slides
     * it down and fades it out over 100 ms, leaving the view VISIBLE but transparent and offset.
     */
    public void animateVisibility(final boolean show) {
        AnimatorSet set = new AnimatorSet();
        if (show) {
            root.setVisibility(View.VISIBLE);
            ObjectAnimator translation = ObjectAnimator.ofFloat(root, "translationY", root.getMeasuredHeight(), 0);
            ObjectAnimator animator = ObjectAnimator.ofFloat(root, "alpha", 0f, 0.5f, 1f);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Alpha runs 0 to 0.5 to 1 over 200 ms, so it passes through 0.2 to 0.5 early
                    // in the animation. At that point the selected item's click is replayed to
                    // reload its stored level into the seek bar and readout.
                    if (root.getAlpha() > 0.2f && root.getAlpha() < 0.5f && !alphaNotified) {
                        alphaNotified = true;
                        if (adapter != null && adapter.getListener() != null) {
                            // The view argument is null here; the item click listener never reads
                            // it.
                            adapter.getListener().onItemClick(null, adapter.getSelectedPosition());
                        }
                    }
                }
            });
            set.playTogether(translation, animator);
            set.setDuration(200);
            set.start();

            // On showing while in the body category, the handler is told about body mode again.
            if (category == Category.BODY && handler != null) {
                handler.obtainMessage(getModeMessageId()).sendToTarget();
            }

        } else {
            root.setVisibility(View.VISIBLE);
            set.playTogether(ObjectAnimator.ofFloat(root, "translationY", 0, root.getMeasuredHeight()),
                    ObjectAnimator.ofFloat(root, "alpha", 1f, 0.5f, 0f));
            set.setDuration(100);
            set.start();
        }

        // Added after start, but the animation ends on a later frame, so onAnimationEnd still
        // fires. It clears alphaNotified for the next show, and after a show it fades the readout.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                alphaNotified = false;
                if (show) {
                    AnimationUtils2.fadeOut(levelText, 1000);
                }
            }
        });
    }

    public boolean isShown() {
        // Exact comparison: this is true only once the show animation has finished at 0. It is
        // false during either animation, after a hide and before the first show.
        return root.getTranslationY() == 0;
    }

    public void onThemeChanged(PreviewLayout layout) {
        // A white end shade gives the bottom bar a tinted background and white unselected text.
        // Any other shade gives a transparent bar and grey text.
        if (layout.getEndShade() == PreviewLayout.ShadeColor.WHITE) {
            whiteTheme = true;
            bottomBar.setBackgroundColor(context.getColor(R.color.tab_line_background));
        } else {
            whiteTheme = false;
            bottomBar.setBackgroundColor(Color.TRANSPARENT);
        }
        if (beautyTab != null) {
            // Tabs and items are restyled right away so the new theme applies without a category
            // change.
            updateTabStyles();
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected int getModeMessageId() {
        // Id of the message sent when the body category becomes active.
        return 3001;
    }

    /**
     * One adjustable level: its label, its drawable resource, and the settings key its level is
     * stored under.
     */
    protected class LevelItem {
        String label;
        int iconRes;
        String  key;

        public LevelItem(String label, int iconRes, String  key) {
            this.label = label;
            this.iconRes = iconRes;
            this.key = key;
        }
    }

    public enum Category {
        BEAUTY, BODY
    }

}
