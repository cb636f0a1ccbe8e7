/*
 * Shows a floating icon over the current activity's window, along with a column of thought bubbles
 * and a slide-up opt-in/opt-out panel. The constructor inflates the layout and wires the click,
 * drag and pull listeners. attachToWindow and updateLayout place and size the root. After that,
 * showThoughtSequence or showForceDiscovery starts one of the two presentations. The shared
 * iconState field (NORMAL, DISCOVERY, DRAGGED) tells resetState which icon offsets to undo. Bubble
 * additions and bubble exits are queued on a main-looper Handler: cancelPendingCallbacks removes
 * queued additions and resetState removes queued exits.
 */
package com.teldalor.android.ui.discovery;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldalor.android.Jiny;
import com.teldalor.android.JinyLogger;
import com.teldalor.android.R;
import com.teldalor.android.audio.AudioController;
import com.teldalor.android.data.models.config.Overlay;
import com.teldalor.android.data.models.config.OverlayAnimation;
import com.teldalor.android.data.models.onboarding.LocaleTexts;
import com.teldalor.android.guide.GuideState;
import com.teldalor.android.guide.PrefsStore;
import com.teldalor.android.ui.custom.CustomAnimationView;
import com.teldalor.android.ui.custom.DraggableLayout;
import com.teldalor.android.ui.custom.FingerRippleAVDLayout;
import com.teldalor.android.ui.custom.RippleLayout;
import com.teldalor.android.ui.custom.ThoughtBubbleCloseView;
import com.teldalor.android.ui.custom.TrashView;
import com.teldalor.android.ui.panel.JinyBottomFloaterActivity;
import com.teldalor.android.ui.shape.JinyBgShapeView;
import com.teldalor.android.utils.AppUtils;
import com.teldalor.android.utils.WindowViewFinder;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryLayout {

    /**
     * Package-private so ThoughtAnimationListener, ThoughtRemoveRunnable and ReturnIconCallback
     * can move, hide and empty it. Children are kept in the order they were added: the close view
     * first, then thoughts, then the language bubble.
     */
    final LinearLayout thoughtBubbleContainer;
    /**
     * Package-private because ReturnIconCallback animates its translationY back to zero.
     */
    final View iconView;
    private final View gradientView;
    private final DraggableLayout draggableRoot;
    private final View alphaView;
    /**
     * While its progress flag is set, icon clicks are ignored. Its absolute bounds are also tested
     * against the trash bounds to find the dismiss zone.
     */
    private final JinyBgShapeView iconWrapper;
    private final TrashView trashView;
    private final RippleLayout rippleLayout;
    private final View handView;
    /**
     * While true, addThoughtBubble and addLanguageBubble return without adding anything.
     * suppressDiscovery sets it; resetState and ReturnIconCallback clear it.
     */
    boolean suppressed = false;
    private final DraggableTouchListener touchListener;
    /**
     * The runnable built by showThoughtSequence, which reposts itself until every thought is
     * shown. It is kept so cancelPendingCallbacks can remove it.
     */
    private Runnable pendingRunnable;
    /**
     * Counts down from the list size, so the next index is size minus remaining. For example, with
     * 3 thoughts and 1 remaining, index 2 is shown next.
     */
    private int remainingThoughts;
    private final JinyBgShapeView forceTriggerIcon;
    private final TextView forceDiscoveryTitle;
    private final TextView optInText;
    private final TextView optOutText;
    private final JinyBgShapeView optInBgWrapper;
    private final Context context;
    /**
     * Releasing a pull on the panel counts as an opt-out. The panel hides at once, the dim view
     * fades, and onOptOut is reported.
     */
    private final DraggableLayout.PullActionListener pullActionListener = new DraggableLayout.PullActionListener() {
        @Override
        public void onPullReleased() {
            hideContent();
            fadeOutAlphaView();
            discoveryCallbacks.onOptOut();
        }
    };
    private View.OnClickListener optInClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideContent();
            fadeOutAlphaView();
            discoveryCallbacks.onOptIn();
        }
    };
    /**
     * Unlike the opt-in and opt-out paths, this one makes the dim view INVISIBLE at once instead
     * of fading it.
     */
    private View.OnClickListener languageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideContent();
            setAlphaViewVisible(false);
            discoveryCallbacks.onLanguageClick();
        }
    };
    private View.OnClickListener optOutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideContent();
            fadeOutAlphaView();
            discoveryCallbacks.onOptOut();
        }
    };

    /**
     * Dismisses the panel without the slide-down animation.
     */
    private void hideContent() {
        dismissContent(false);
    }

    /**
     * Only overlay clicks slide the panel down and set it GONE when the animation ends; every
     * other path sets it GONE at once. In both cases audio stops, the state goes back to NORMAL,
     * dragging is re-enabled and the icon is shown in front.
     */
    private void dismissContent(boolean isOverlayClick) {
        if (!isOverlayClick) {
            draggableRoot.setVisibility(View.GONE);
        } else {
            Animation slideDown = AnimationUtils.loadAnimation(context, R.anim.jiny_slide_down);
            slideDown.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    draggableRoot.setVisibility(View.GONE);
                }
            });
            draggableRoot.startAnimation(slideDown);
        }
        analytics.stopAll();
        iconState = DiscoveryIconState.NORMAL;
        setTouchEnabled(true);
        showIconNow();
    }
    /**
     * Started by startDiscoveryAnimation. resetState cancels it if it is still running, so the
     * rise does not continue after a reset.
     */
    private AnimatorSet animatorSet;
    private DiscoveryBubbleListener thoughtCallbacks;
    private DiscoveryOptionListener discoveryCallbacks;
    private final RelativeLayout rootLayout;
    /**
     * Holds the most recent exit runnable. It only serves as a non-null check in
     * cancelBubbleRunnable, which removes the exits by the container token instead.
     */
    private BubbleDismissRunnable pendingBubbleRunnable;
    /**
     * Uses the main looper so posted bubble work touches views on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private DiscoveryIconState iconState = DiscoveryIconState.NORMAL;
    /**
     * Pixels the icon and bubbles rise during discovery. resetState and ReturnIconCallback add the
     * same amount back.
     */
    static float slideDistance = 150;
    private DiscoveryCallback trigger;
    private AudioController analytics;
    /**
     * Clicks are ignored while progress shows. In DISCOVERY the trigger callback runs before
     * resetState, so it still sees the DISCOVERY state through getIconState; in any other state
     * the reset happens first.
     */
    private View.OnClickListener iconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (iconWrapper.isShowProgress())
                return;
            cancelPendingCallbacks();
            if (iconState == DiscoveryIconState.DISCOVERY) {
                trigger.onTriggerClick();
                resetState();
            } else {
                resetState();
                trigger.onTriggerClick();
            }
        }
    };
    private final DraggableTouchListener.DragCallback dragListener = new DraggableTouchListener.DragCallback() {
        @Override
        public void onDragStart() {
            iconState = DiscoveryIconState.DRAGGED;
        }

        // True when the trash icon's rectangle overlaps the icon wrapper's absolute bounds.
        @Override
        public boolean isInDismissZone() {
            return Rect.intersects(trashView.getTrashIconBound(), iconWrapper.getAbsoluteBounds());
        }

        // Subtracting the translation gives the untranslated layout position. For example, x 900
        // with translationX 40 gives 860.
        @Override
        public float getTargetX() {
            return iconView.getX() - iconView.getTranslationX();
        }

        @Override
        public float getTargetY() {
            return iconView.getY() - iconView.getTranslationY();
        }

        // Case 0 restores sizes, hides the trash, resets and launches UI mode 4. Case 1 shows the
        // trash enlarged and shrinks the icon. Case 2 restores sizes and hides the trash. Case 3
        // restores sizes but leaves the trash shown.
        @Override
        public void onDragStateChanged(int state) {
            switch (state) {
                case 0: {
                    finishDrag();
                    resetState();
                    JinyBottomFloaterActivity.launchUiMode(4);
                    break;
                }
                case 1: {
                    trashView.show();
                    trashView.scaleUp();
                    iconWrapper.scaleDown();
                    break;
                }
                case 2: {
                    finishDrag();
                    break;
                }
                case 3: {
                    resetDragVisuals();
                    trashView.show();
                    break;
                }
                default:
                    break;
            }
        }

        private void finishDrag() {
            resetDragVisuals();
            trashView.hide();
        }

        private void resetDragVisuals() {
            trashView.scaleDown();
            iconWrapper.scaleUp();
        }
    };
    /**
     * Stops queued bubbles, resets the layout, then reports the segment number stored in the
     * tapped bubble's tag.
     */
    private View.OnClickListener bubbleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cancelPendingCallbacks();
            resetState();
            handleBubbleTag(v.getTag());
        }
    };
    /**
     * Resets, clears the first-time flag, then reports the language bubble tap.
     */
    private View.OnClickListener languageBubbleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            resetState();
            hidePopupMenu();
            thoughtCallbacks.onLanguageBubbleClick();
        }
    };
    /**
     * Only reports the close tap when a bubble listener exists; hiding is left to that listener.
     */
    private View.OnClickListener thoughtClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (thoughtCallbacks != null)
                thoughtCallbacks.onCrossClick();
        }
    };
    /**
     * Posted 1000 ms after the last thought when the first-time flow has several languages. It
     * reads the alignment again when it runs.
     */
    private Runnable thoughtRunnable = new Runnable() {
        @Override
        public void run() {
            addLanguageBubble(Jiny.getPreferences().isLeftAligned());
        }
    };

    /**
     * Removes both the queued thought runnable and the language bubble runnable, and clears the
     * first-time flag.
     */
    private void cancelPendingCallbacks() {
        if (pendingRunnable != null)
            handler.removeCallbacks(pendingRunnable);

        if (thoughtRunnable != null)
            handler.removeCallbacks(thoughtRunnable);
        hidePopupMenu();
    }

    /**
     * Tags are built as "NTB_VIEW_TAG" plus the position. Splitting "NTB_VIEW_TAG2" gives ["",
     * "2"], so split[1] parses to 2. A null position gives "NTB_VIEW_TAGnull", which throws
     * NumberFormatException; that is logged and no callback fires.
     */
    private void handleBubbleTag(Object tag) {
        String[] split = ((String) tag).split("NTB_VIEW_TAG");
        try {
            Integer segment = Integer.parseInt(split[1]);
            thoughtCallbacks.onThoughtBubbleClick(segment);
        } catch (NumberFormatException e) {
            JinyLogger.logError(e.getMessage());
        }
    }


    /**
     * Only clears the first-time flag in settings when it is still set; no view is touched.
     */
    private void hidePopupMenu() {
        PrefsStore prefs = Jiny.getSettings();
        if (prefs.isFirstTime())
            prefs.setFirstTime(false);
    }

    final void hideHand() {
        handView.setVisibility(View.GONE);
    }

    private void showHand() {
        handView.setVisibility(View.VISIBLE);
    }


    /**
     * The inflater is cloned into Jiny.getContext(), so the views are built with that context. The
     * context passed in is kept for animations and dp conversions. The root is inflated without a
     * parent and is attached later by attachToWindow.
     */
    DiscoveryLayout(Context context, DiscoveryCallback onClick, DiscoveryBubbleListener bubbleCallbacks, DiscoveryOptionListener callbacks) {
        this.context = context;
        this.trigger = onClick;
        Context themedContext = Jiny.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        LayoutInflater cloneInflater = inflater.cloneInContext(themedContext);
        rootLayout = (RelativeLayout) cloneInflater.inflate(R.layout.jiny_layout_discovery, null, false);
        thoughtCallbacks = bubbleCallbacks;
        discoveryCallbacks = callbacks;
        thoughtBubbleContainer = rootLayout.findViewById(R.id.thought_bubble_container);
        gradientView = rootLayout.findViewById(R.id.gradient);
        alphaView = rootLayout.findViewById(R.id.alpha_view);
        iconWrapper = rootLayout.findViewById(R.id.icon_wrapper);
        iconView = rootLayout.findViewById(R.id.jiny_icon_view);
        trashView = rootLayout.findViewById(R.id.trash_view);
        rippleLayout = iconView.findViewById(R.id.ripple_view);
        handView = rootLayout.findViewById(R.id.img_hand);
        touchListener = new DraggableTouchListener(dragListener);
        draggableRoot = rootLayout.findViewById(R.id.opt_out_content_root);
        forceTriggerIcon = draggableRoot.findViewById(R.id.force_trigger_icon);
        forceDiscoveryTitle = draggableRoot.findViewById(R.id.txt_force_discovery_title);
        optInBgWrapper = draggableRoot.findViewById(R.id.txt_opt_in_bg_wrapper);
        optInText = draggableRoot.findViewById(R.id.txt_opt_in);
        optOutText = draggableRoot.findViewById(R.id.txt_opt_out);
        // Must run after draggableRoot is found; setupListeners below relies on the same ordering
        // for the other views.
        draggableRoot.setPullActionListener(pullActionListener);
        setupListeners();
        analytics = Jiny.getTracker();
    }

    /**
     * The icon gets both a click listener and the drag touch listener. It is placed for the saved
     * alignment before any presentation starts.
     */
    private void setupListeners() {
        setupIconClickListener();
        boolean leftAligned = Jiny.getPreferences().isLeftAligned();
        layoutIcons(leftAligned);
        iconView.setOnTouchListener(touchListener);
        optInBgWrapper.setOnClickListener(optInClickListener);
        optOutText.setOnClickListener(optOutClickListener);
        draggableRoot.findViewById(R.id.btn_lang).setOnClickListener(languageClickListener);
    }

    private void setupIconClickListener() {
        iconView.setOnClickListener(iconClickListener);
    }


    /**
     * iconState is set to DISCOVERY before showIconNow, so showIcon turns the icon's shadow off.
     */
    private void startDiscoveryAnimation() {
        iconState = DiscoveryIconState.DISCOVERY;
        showGradient();
        showIconNow();
        showThoughts();
        // Dragging stays disabled while the icon and bubbles are raised.
        setTouchEnabled(false);
        // With a bottom bar visible, the icon and the bubbles are first moved up by the navigation
        // bar height with setY, then the translation animation adds -slideDistance.
        if (AppUtils.isBottomBarVisible()) {
            int bottomBarHeight = AppUtils.getNavigationBarHeight(Jiny.getCurrentActivity());
            float targetY = iconView.getY() - bottomBarHeight;
            iconView.setY(targetY);
            float targetThoughtY = thoughtBubbleContainer.getY() - bottomBarHeight;
            thoughtBubbleContainer.setY(targetThoughtY);
        }
        // The icon and bubbles rise together over the long animation time while the icon's alpha
        // goes from 0.1 to 1 over the short time. The ripple and hand appear only when the rise
        // ends.
        ObjectAnimator translateY = ObjectAnimator.ofFloat(iconView, View.TRANSLATION_Y, -slideDistance);
        translateY.setDuration(context.getResources().getInteger(android.R.integer.config_longAnimTime));
        translateY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                showRipple();
                showHand();
            }
        });
        ObjectAnimator thoughtTranslate = ObjectAnimator.ofFloat(thoughtBubbleContainer, View.TRANSLATION_Y, -slideDistance);
        thoughtTranslate.setDuration(context.getResources().getInteger(android.R.integer.config_longAnimTime));
        ObjectAnimator alpha = ObjectAnimator.ofFloat(iconView, View.ALPHA, 0.1f, 1);
        alpha.setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime));
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(translateY, alpha, thoughtTranslate);
        animatorSet.start();
    }

    /**
     * True only for English preferences with more than one configured language; a null list gives
     * false.
     */
    private boolean hasMultipleLanguages() {
        GuideState GuideState = Jiny.getPreferences();
        List<LocaleTexts> languages = GuideState.getTriggerConfig().getLanguages();
        return GuideState.isEnglish() && languages != null && languages.size() > 1;
    }


    /**
     * Only indexes 0 and 1 have onboarding audio; later thoughts play nothing.
     */
    private void showOnboardingLine(int thoughtIndex) {
        if (thoughtIndex == 0) {
            analytics.playMusic("jiny_discovery_onboarding_line_1");
        } else if (thoughtIndex == 1) {
            analytics.playMusic("jiny_discovery_onboarding_line_2");
        }
    }

    /**
     * Uses the content root's size when it is a different view at least as large as the decor in
     * both dimensions. Otherwise it uses the decor width and the decor height minus vertical
     * padding. For example, a 1080x2340 decor with 63 top and 126 bottom padding gives 1080x2151.
     */
    private Rect computeBounds(Activity activity) {
        View content = WindowViewFinder.getRootView(activity);
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        final Rect bounds = new Rect();
        if (content != decor && content.getWidth() >= decor.getWidth() && content.getHeight() >= decor.getHeight())
            bounds.set(0, 0, content.getWidth(), content.getHeight());
        else
            bounds.set(0, 0, decor.getWidth(), decor.getHeight() - decor.getPaddingTop() - decor.getPaddingBottom());
        return bounds;
    }

    /**
     * Existing params are cast to FrameLayout.LayoutParams and resized in place; new FrameLayout
     * params are made only when none are set.
     */
    private void resizeRoot(int maxWidth, int maxHeight) {
        FrameLayout.LayoutParams rootParams = (FrameLayout.LayoutParams) rootLayout.getLayoutParams();

        if (rootParams == null) {
            rootParams = new FrameLayout.LayoutParams(maxWidth, maxHeight);
        } else {
            rootParams.width = maxWidth;
            rootParams.height = maxHeight;
        }
        rootLayout.setLayoutParams(rootParams);
    }

    /**
     * True when the root has no parent or its parent is the activity's content root.
     * removeFromParent(false) leaves the root in place in both of those cases.
     */
    private boolean isRootAttached() {
        ViewParent parent = rootLayout.getParent();
        if (parent == null)
            return true;
        else if (parent == WindowViewFinder.getRootView(Jiny.getCurrentActivity()))
            return true;
        return false;
    }

    /**
     * Visibility becomes VISIBLE only in the end listener, after alpha reaches the target.
     */
    private void fadeIn(final View view, float alpha) {
        view.animate().alpha(alpha)
                .setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime))
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.VISIBLE);
                    }
                })
                .start();
    }

    private void fadeIn(final View view) {
        fadeIn(view, 1.0f);
    }

    /**
     * The view becomes GONE after the fade, so it stops taking layout space.
     */
    private void fadeOut(final View view) {
        view.animate().alpha(0.0f)
                .setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime))
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    private void showGradient() {
        fadeIn(gradientView);
    }

    private void showAlphaView() {
        fadeIn(alphaView, 0.75f);
    }

    private void hideGradient() {
        fadeOut(gradientView);
    }

    /**
     * Passing true means the dim view fades out to GONE.
     */
    private void fadeOutAlphaView() {
        setAlphaViewVisible(true);
    }

    /**
     * Both branches hide the dim view: true fades it out to GONE, false makes it INVISIBLE at
     * once.
     */
    private void setAlphaViewVisible(boolean animated) {
        if (animated)
            fadeOut(alphaView);
        else
            alphaView.setVisibility(View.INVISIBLE);
    }

    /**
     * Copying the current params into LinearLayout params keeps the child's width and height,
     * including a capped bubble width. It also adds a 5 dp gap below each child.
     */
    private void applyGravity(View view, int gravity) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(view.getLayoutParams());
        params.gravity = gravity;
        params.bottomMargin = AppUtils.dpToPx(context, 5);
        view.setLayoutParams(params);
    }

    /**
     * Does nothing while suppressed, so queued thoughts that fire during suppressDiscovery add no
     * views.
     */
    private void addThoughtBubble(String text, Integer segmentPosition, boolean isLeftAligned) {
        if (suppressed)
            return;
        int gravity = textAlignmentFor(isLeftAligned);
        Context themedContext = Jiny.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        LayoutInflater cloneInflater = inflater.cloneInContext(themedContext);
        View bubbleView = cloneInflater.inflate(R.layout.jiny_layout_thought_bubble, thoughtBubbleContainer, false);
        TextView textView = bubbleView.findViewById(R.id.text_discovery);
        if (text != null && !text.isEmpty())
            textView.setText(text.trim());
        if (isLeftAligned)
            textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        else
            textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        // measure(0, 0) measures the text unconstrained, giving its natural single-line width.
        textView.measure(0, 0);
        GuideState GuideState = Jiny.getPreferences();
        // Bubbles wider than half of getPointerY are capped at that half and wrap instead. For
        // example, a pointer value of 1000 caps the width at 500 px.
        if (textView.getMeasuredWidth() > (GuideState.getPointerY() / 2)) { // adjust ntbVIew width when there is more text
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(GuideState.getPointerY() / 2, RelativeLayout.LayoutParams.WRAP_CONTENT);
            bubbleView.setLayoutParams(layoutParams);
        }
        applyGravity(bubbleView, gravity);
        bubbleView.setOnClickListener(bubbleClickListener);
        // handleBubbleTag reads the position back from this tag when the bubble is clicked.
        bubbleView.setTag("NTB_VIEW_TAG" + segmentPosition);
        thoughtBubbleContainer.addView(bubbleView);
        animateBubbleIn(bubbleView);
    }

    /**
     * Returns a gravity, START or END combined with CENTER_VERTICAL, for bubble placement inside
     * the container.
     */
    private int textAlignmentFor(boolean isLeftAligned) {
        int gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        if (isLeftAligned)
            gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        return gravity;
    }


    /**
     * Its three lines come from static GuideState text fields. A pointer color of 0 leaves the
     * default text and speaker colors.
     */
    private void addLanguageBubble(boolean isLeftAligned) {
        if (suppressed)
            return;
        Context themedContext = Jiny.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        LayoutInflater cloneInflater = inflater.cloneInContext(themedContext);
        View bubbleView = cloneInflater.inflate(R.layout.jiny_layout_language_thought_bubble, thoughtBubbleContainer, false);
        TextView primaryTextView = bubbleView.findViewById(R.id.primary_language);
        primaryTextView.setText(GuideState.singleText);
        TextView secondaryTextView = bubbleView.findViewById(R.id.secondary_language);
        secondaryTextView.setText(GuideState.primaryText);
        TextView tertiaryTextView = bubbleView.findViewById(R.id.tertiary_language);
        tertiaryTextView.setText(GuideState.secondaryText);
        ImageView speaker = bubbleView.findViewById(R.id.thought_speaker);
        GuideState GuideState = Jiny.getPreferences();
        int pointerColor = GuideState.getPointerColor();
        if (pointerColor != 0) {
            primaryTextView.setTextColor(pointerColor);
            secondaryTextView.setTextColor(pointerColor);
            tertiaryTextView.setTextColor(pointerColor);
            speaker.setColorFilter(pointerColor, PorterDuff.Mode.SRC_IN);
        }
        applyGravity(bubbleView, textAlignmentFor(isLeftAligned));
        bubbleView.setOnClickListener(languageBubbleClickListener);
        thoughtBubbleContainer.addView(bubbleView);
        animateBubbleIn(bubbleView);
    }

    /**
     * The view is made VISIBLE before the slide-up and fade-in starts, so a view hidden earlier is
     * drawn as it animates.
     */
    private void animateBubbleIn(View bubbleView) {
        Animation slideUp = AnimationUtils.loadAnimation(Jiny.getContext(), R.anim.jiny_slide_up_and_fade_in);
        bubbleView.setVisibility(View.VISIBLE);
        bubbleView.startAnimation(slideUp);
    }

    /**
     * Both ripple rings use the default color from preferences.
     */
    private void showRipple() {
        rippleLayout.setVisibility(View.VISIBLE);
        ArrayList<Integer> colorList = new ArrayList<>();
        GuideState GuideState = Jiny.getPreferences();
        Integer pointerColor = GuideState.getDefaultColor();
        colorList.add(pointerColor);
        colorList.add(pointerColor);
        rippleLayout.setRippleCount(2);
        rippleLayout.setRippleColors(colorList);
        rippleLayout.startRipple();
    }

    final void hideRipple() {
        rippleLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * With false, the bubbles are cleared and the container is hidden at once, without exit
     * animations.
     */
    private void revealThoughts(boolean isAnimated) {
        animateThoughts(isAnimated, null);
    }

    /**
     * Each child gets one exit runnable posted for now plus 400 ms, so all bubbles start leaving
     * together. Posting with the container as token lets cancelBubbleRunnable remove them all at
     * once. The callback is passed to every listener, but only the listener at the last index
     * calls it.
     */
    private void animateThoughts(boolean isAnimated, AnimationCallback animationCallback) {
        if (!isAnimated) {
            clearThoughts();
            hideThoughts();
            return;
        }
        if (thoughtBubbleContainer.getChildCount() <= 0)
            return;
        for (int bubblePosition = 0; bubblePosition < thoughtBubbleContainer.getChildCount(); bubblePosition++) {
            final View childView = thoughtBubbleContainer.getChildAt(bubblePosition);
            AnimationListenerAdapter animationListener = new ThoughtAnimationListener(this, bubblePosition, animationCallback, childView);
            pendingBubbleRunnable = new BubbleDismissRunnable(childView, animationListener);
            handler.postAtTime(pendingBubbleRunnable, thoughtBubbleContainer, SystemClock.uptimeMillis() + 400);
        }
    }


    /**
     * Removes children from the last to the first, so removing a view never shifts the index of
     * one still to be visited.
     */
    private void clearThoughts() {
        if (thoughtBubbleContainer.getChildCount() <= 0)
            return;
        thoughtBubbleContainer.getChildAt(0).setVisibility(View.INVISIBLE);
        for (int bubbleIndex = thoughtBubbleContainer.getChildCount() - 1; bubbleIndex >= 0; bubbleIndex--) {
            View bubbleView = thoughtBubbleContainer.getChildAt(bubbleIndex);
            bubbleView.setVisibility(View.INVISIBLE);
            thoughtBubbleContainer.removeView(bubbleView);
        }
    }

    final void hideThoughts() {
        thoughtBubbleContainer.setVisibility(View.INVISIBLE);
    }

    private void showThoughts() {
        thoughtBubbleContainer.setVisibility(View.VISIBLE);
    }

    private void hideIcon() {
        iconView.setVisibility(View.INVISIBLE);
    }

    /**
     * The shadow is shown in every state except DISCOVERY.
     */
    private void showIcon(boolean bringToFront) {
        if (bringToFront)
            bringRootToFront();
        iconView.setVisibility(View.VISIBLE);
        boolean shouldHighlight = iconState != DiscoveryLayout.DiscoveryIconState.DISCOVERY;
        setIconHighlighted(shouldHighlight);
    }

    /**
     * Removes every runnable posted with the container token. It is skipped when no exit has ever
     * been scheduled.
     */
    private void cancelBubbleRunnable() {
        if (pendingBubbleRunnable != null) {
            handler.removeCallbacksAndMessages(thoughtBubbleContainer);
        }
    }

    /**
     * When laid out and either not animated or not in DISCOVERY, the root takes the visible frame
     * size plus the status bar height, with no padding. Otherwise the keyboard is hidden for an
     * animated discovery, and the root takes the decor-based bounds with the navigation bar height
     * as bottom padding.
     */
    void updateLayout(boolean isLaidOut, boolean isAnimated) {
        Activity hostActivity = Jiny.getCurrentActivity();
        int newWidth, newHeight;
        if (isLaidOut && (!isAnimated || iconState != DiscoveryIconState.DISCOVERY)) {
            Rect visibleScreenRect = AppUtils.getVisibleFrame(hostActivity);
            int topStatusBarOffset = AppUtils.getStatusBarHeight(hostActivity);
            newWidth = visibleScreenRect.width();
            newHeight = visibleScreenRect.height() + topStatusBarOffset;
            rootLayout.setPadding(0, 0, 0, 0);
        } else {
            if (isAnimated && iconState == DiscoveryIconState.DISCOVERY)
                AppUtils.hideKeyboard(hostActivity);
            Rect bounds = computeBounds(hostActivity); // compute dims after hiding kb
            newWidth = bounds.width();
            newHeight = bounds.height();
            int bottomOffset = AppUtils.getNavigationBarHeight(hostActivity);
            rootLayout.setPadding(0, 0, 0, bottomOffset);
        }
        resizeRoot(newWidth, newHeight);
        // Inform the touch listener about this measure
        touchListener.setMaxX(newWidth);
        touchListener.setMaxY(newHeight);
    }

    /**
     * Ending progress also lets iconClickListener accept taps again.
     */
    void updateProgress(boolean isFinished, int progress) {
        iconWrapper.setProgress(progress);
        if (isFinished)
            iconWrapper.setShowProgress(false);
    }

    public void hideProgress() {
        iconWrapper.setShowProgress(false);
    }

    /**
     * Only overlays of type "FORCE_DISCOVERY" are shown; any other type does nothing.
     */
    public void showForceDiscovery(final Overlay overlay, boolean shouldAnimate) {
        if ("FORCE_DISCOVERY".equals(overlay.getType())) {
            layoutIcons(Jiny.getPreferences().isLeftAligned());
            iconState = DiscoveryIconState.DISCOVERY;
            OverlayAnimation animation = overlay.getAnimation(Jiny.getPreferences().getSelectedLocale());
            forceDiscoveryTitle.setText(animation.getTitle());
            optInText.setText(animation.getOptInText());
            optOutText.setText(animation.getOptOutText());
            boolean isLaidOut = AppUtils.isBottomBarVisible();
            updateLayout(isLaidOut, shouldAnimate);
            // Taps on the dim view dismiss the panel only when the overlay allows outside
            // dismissal. The dismissal slides the panel down and reports an opt-out.
            alphaView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!overlay.isOutsideDismiss())
                        return;
                    dismissContent(true);
                    fadeOutAlphaView();
                    discoveryCallbacks.onOptOut();
                }
            });
            PrefsStore prefs = Jiny.getSettings();
            View btnLang = draggableRoot.findViewById(R.id.btn_lang);
            // The language button stays hidden unless this is the first-time flow and more than
            // one language exists. Any empty language line inside it is hidden too.
            btnLang.setVisibility(View.GONE);
            if (prefs.isFlowSelectedFirstTime()) {
                boolean twoLevelLang = hasMultipleLanguages();
                if (twoLevelLang) {
                    btnLang.setVisibility(View.VISIBLE);
                    TextView primaryText = this.draggableRoot.findViewById(R.id.primary_language);
                    String singleText = GuideState.singleText;
                    primaryText.setText(singleText);
                    if (singleText == null || singleText.isEmpty())
                        primaryText.setVisibility(View.GONE);
                    TextView secondaryText = draggableRoot.findViewById(R.id.secondary_language);
                    String primaryTextContent = GuideState.primaryText;
                    secondaryText.setText(primaryTextContent);
                    if (primaryTextContent == null || primaryTextContent.isEmpty())
                        secondaryText.setVisibility(View.GONE);
                    TextView tertiaryText = draggableRoot.findViewById(R.id.tertiary_language);
                    String secondaryTextContent = GuideState.secondaryText;
                    tertiaryText.setText(secondaryTextContent);
                    if (secondaryTextContent == null || secondaryTextContent.isEmpty())
                        tertiaryText.setVisibility(View.GONE);
                }
                // Clearing the flag here makes the language button appear only on the first
                // showing.
                prefs.setFirstTime(false);
            }

            // The hand ripple is used when the feature flag is on and the device is not
            // pre-Nougat; otherwise the finger image and the circular ripple are shown.
            if (Jiny.getPreferences().hasFeature("force_discovery_hand_ripple") && !AppUtils.isPreNougat()) {
                FingerRippleAVDLayout avdLayout = draggableRoot.findViewById(R.id.hand_ripple_view);
                avdLayout.showRipple();
            } else {
                draggableRoot.findViewById(R.id.img_finger).setVisibility(View.VISIBLE);
                CustomAnimationView circularRippleView = draggableRoot.findViewById(R.id.force_discovery_ripple_view);
                circularRippleView.setVisibility(View.VISIBLE);
                circularRippleView.applyThemeAndStart();
                circularRippleView.show();
            }
            // Dragging is enabled and the icon is shown without being brought to front. The dim
            // view fades to 0.75 alpha and the panel slides up.
            setTouchEnabled(true);
            showIcon(false);
            showAlphaView();
            draggableRoot.setVisibility(View.VISIBLE);
            Animation animation1 = AnimationUtils.loadAnimation(context, R.anim.jiny_slide_up);
            draggableRoot.startAnimation(animation1);
        }
    }


    void setTouchEnabled(boolean isEnabled) {
        touchListener.setEnabled(isEnabled);
    }

    /**
     * Does nothing while the opt-in panel is visible, so a tap elsewhere cannot undo a force
     * discovery.
     */
    void resetState() {
        boolean isUiShowing = draggableRoot.getVisibility() == View.VISIBLE;
        if (isUiShowing)
            return;
        cancelBubbleRunnable();
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
            animatorSet = null;
        }
        // The icon is hidden here and shows again only through showIcon.
        hideIcon();
        // Adding slideDistance back undoes the rise. For example, top 1000 with translationY -150
        // gives y 850, and setY(1000) sets the translation to 0.
        if (iconState == DiscoveryIconState.DISCOVERY) {
            iconView.setY(iconView.getY() + slideDistance);
            thoughtBubbleContainer.setY(thoughtBubbleContainer.getY() + slideDistance);
            setIconHighlighted(true);
        } else if (iconState == DiscoveryIconState.DRAGGED) {
            snapIconBack();
            setIconHighlighted(true);
        }
        iconState = DiscoveryIconState.NORMAL;
        suppressed = false;
        // Bubbles are removed at once, unlike suppressDiscovery, which animates them out.
        revealThoughts(false);
        hideGradient();
        setTouchEnabled(true);
        hideRipple();
        hideHand();
    }

    /**
     * setY(y - translationY) equals the untranslated top, so the drag translation becomes 0. For
     * example, y 700 with translationY -300 is set back to 1000.
     */
    void snapIconBack() {
        iconView.setY(iconView.getY() - iconView.getTranslationY());
        iconView.setX(iconView.getX() - iconView.getTranslationX());
    }

    /**
     * Unlike resetState, this keeps the icon visible. The bubbles animate out, and
     * ReturnIconCallback lowers the icon after the last one leaves. suppressed blocks any queued
     * thoughts in the meantime.
     */
    void suppressDiscovery() {
        analytics.stopAll();
        iconState = DiscoveryIconState.NORMAL;
        suppressed = true;
        setTouchEnabled(true);
        animateThoughts(true, new ReturnIconCallback(this));
        hideGradient();
    }

    void bringRootToFront() {
        rootLayout.bringToFront();
    }

    void setIconHighlighted(boolean shouldHighlight) {
        if (shouldHighlight)
            iconWrapper.setShadowEnabled(true);
        else
            iconWrapper.setShadowEnabled(false);
    }

    /**
     * A pointer color of 0 leaves every default color unchanged.
     */
    void applyTheme() {
        GuideState GuideState = Jiny.getPreferences();
        int pointerColor = GuideState.getPointerColor();
        if (pointerColor == 0)
            return;
        iconWrapper.setBgColor(pointerColor);
        forceTriggerIcon.setShadowEnabled(false);
        forceTriggerIcon.setBgColor(pointerColor);
        optInBgWrapper.setBgColor(pointerColor);
        iconWrapper.invalidate();
        forceTriggerIcon.invalidate();
        JinyBgShapeView btnLang = this.draggableRoot.findViewById(R.id.btn_lang_bg);
        btnLang.setBgColor(pointerColor);
        ImageView langSwitch = this.draggableRoot.findViewById(R.id.ic_btn_lang);
        langSwitch.setColorFilter(pointerColor);
        ImageView rightArrowIcon = this.draggableRoot.findViewById(R.id.btn_lang_right_arrow);
        rightArrowIcon.setColorFilter(pointerColor);
    }

    /**
     * Expects at least one thought, since the first run reads index 0. The layout and animation
     * start before the root is sized, so updateLayout sees the DISCOVERY state.
     */
    void showThoughtSequence(final List<String> thoughts, boolean showOnboarding, boolean isAnimated) {
        final boolean isLeftAlign = Jiny.getPreferences().isLeftAligned();
        layoutIcons(isLeftAlign);
        startDiscoveryAnimation();
        updateLayout(AppUtils.isBottomBarVisible(), isAnimated);
        remainingThoughts = thoughts.size();
        final boolean onboarding = showOnboarding;
        final PrefsStore prefsStore = Jiny.getSettings();
        // Read once, so the onboarding audio choice holds for the whole sequence even after the
        // flag is cleared.
        final boolean isFirstRun = prefsStore.isFirstTime();
        final ThoughtBubbleCloseView closeView = new ThoughtBubbleCloseView(Jiny.getApplication());
        closeView.setOnClickListener(thoughtClickListener);
        closeView.setVisibility(View.VISIBLE);
        // The close view is added first, so it sits at index 0 above the thoughts.
        thoughtBubbleContainer.addView(closeView);
        applyGravity(closeView, textAlignmentFor(isLeftAlign));
        animateBubbleIn(closeView);
        // Adds one thought per run, 2500 ms apart. For 3 thoughts, indexes 0, 1 and 2 appear at 0,
        // 2500 and 5000 ms. In the first-time flow with several languages, the language bubble
        // follows 1000 ms after the last thought.
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                int size = thoughts.size();
                int index = size - remainingThoughts;
                addThoughtBubble(thoughts.get(index), index, isLeftAlign);
                if (onboarding && isFirstRun) {
                    showOnboardingLine(index);
                }
                remainingThoughts--;
                if (remainingThoughts > 0)
                    handler.postDelayed(pendingRunnable, 2500);
                else {
                    if (prefsStore.isFlowSelectedFirstTime()) {
                        if (hasMultipleLanguages())
                            handler.postDelayed(thoughtRunnable, 1000);
                        prefsStore.setFirstTime(false);
                    }
                }
            }
        };
        // The first thought is posted right away rather than added directly, so it shows after the
        // current frame's layout work.
        handler.post(pendingRunnable);
    }

    /**
     * Without force, the root stays when it is detached or already on the content root. The parent
     * is cast to FrameLayout before removal.
     */
    public void removeFromParent(boolean force) {
        if (!force && isRootAttached())
            return;
        if (rootLayout.getParent() != null) {
            ((FrameLayout) rootLayout.getParent()).removeView(rootLayout);
        }
    }

    public enum DiscoveryIconState {
        DISCOVERY, NORMAL, DRAGGED
    }

    /**
     * For right alignment, the -10 dp right margin pushes the icon 10 dp past the edge; left
     * alignment mirrors this. The bubbles get a 20 dp inner and 10 dp outer margin and sit 10 dp
     * into the space above the icon. Existing bubbles are regravitied to the new side.
     */
    void layoutIcons(boolean isLeftAligned) {
        int align = RelativeLayout.ALIGN_PARENT_END;
        int gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        int marginLeft = AppUtils.dpToPx(context, 10);
        int marginRight = AppUtils.dpToPx(context, -10);
        int thoughtsMarginLeft = AppUtils.dpToPx(context, 20);
        int thoughtsMarginRight = AppUtils.dpToPx(context, 10);
        if (isLeftAligned) {
            align = RelativeLayout.ALIGN_PARENT_START;
            gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            marginLeft = AppUtils.dpToPx(context, -10);
            marginRight = AppUtils.dpToPx(context, 10);
            thoughtsMarginLeft = AppUtils.dpToPx(context, 10);
            thoughtsMarginRight = AppUtils.dpToPx(context, 20);
        }
        RelativeLayout.LayoutParams iconLp = new RelativeLayout.LayoutParams(iconView.getLayoutParams());
        iconLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        iconLp.addRule(align);
        iconLp.leftMargin = marginLeft;
        iconLp.rightMargin = marginRight;
        iconLp.bottomMargin = AppUtils.dpToPx(context, GuideState.tooltipIconBottomMargin);
        iconView.setLayoutParams(iconLp);
        RelativeLayout.LayoutParams thoughtContainerLp = new RelativeLayout.LayoutParams(thoughtBubbleContainer.getLayoutParams());
        thoughtContainerLp.addRule(RelativeLayout.ABOVE, R.id.jiny_icon_view);
        thoughtContainerLp.addRule(align);
        thoughtContainerLp.topMargin = AppUtils.dpToPx(context, -10);
        thoughtContainerLp.leftMargin = thoughtsMarginLeft;
        thoughtContainerLp.rightMargin = thoughtsMarginRight;
        thoughtBubbleContainer.setLayoutParams(thoughtContainerLp);
        for (int childIndex = 0; childIndex < thoughtBubbleContainer.getChildCount(); childIndex++) {
            View child = thoughtBubbleContainer.getChildAt(childIndex);
            applyGravity(child, gravity);
        }
    }


    /**
     * The first call detaches the root only when its parent is something other than the content
     * root.
     */
    void attachToWindow(boolean hideKeyboard) {
        removeFromParent(false);
        Activity hostActivity = Jiny.getCurrentActivity();
        if (hideKeyboard) {
            if (AppUtils.isBottomBarVisible() && iconState == DiscoveryIconState.DISCOVERY)
                AppUtils.hideKeyboard(hostActivity);
        }
        View root = WindowViewFinder.getRootView(hostActivity);
        FrameLayout decor = (FrameLayout) hostActivity.getWindow().getDecorView();
        int decorHeightInset = decor.getHeight() - decor.getPaddingTop() - decor.getPaddingBottom();
        // The decor is used when the content root is the decor itself or smaller than it in either
        // dimension; otherwise the content root is used.
        if (root == decor || root.getWidth() < decor.getWidth() || root.getHeight() < decor.getHeight()) {
            if (rootLayout.getParent() == null) {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(decor.getWidth(), decorHeightInset);
                rootLayout.setLayoutParams(params);
                decor.addView(rootLayout);
            } else if (rootLayout.getParent() != decor) {
                removeFromParent(true);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(decor.getWidth(), decorHeightInset);
                rootLayout.setLayoutParams(params);
                decor.addView(rootLayout);
            }
        } else {
            if (rootLayout.getParent() == null) {
                ((ViewGroup) root).addView(rootLayout);
            } else {
                // Already on the content root, so the method returns without resizing.
                if (rootLayout.getParent() == root)
                    return;
                removeFromParent(true);
                ((ViewGroup) root).addView(rootLayout);
            }
        }
        int maxWidth = decor.getWidth();
        int maxHeight = decorHeightInset;
        int bottomOffset = AppUtils.getNavigationBarHeight(hostActivity);
        rootLayout.setPadding(0, 0, 0, bottomOffset);
        // With a bottom bar visible, the size switches to the visible frame plus the status bar,
        // without padding. The exception is a discovery call asked to hide the keyboard, which
        // keeps the decor size and padding.
        if (AppUtils.isBottomBarVisible()) {
            if (hideKeyboard && iconState == DiscoveryIconState.DISCOVERY) {
                AppUtils.hideKeyboard(hostActivity);
            } else {
                Rect rect = AppUtils.getVisibleFrame(hostActivity);
                int topStatusBarOffset = AppUtils.getStatusBarHeight(hostActivity);
                maxWidth = rect.width();
                maxHeight = rect.height() + topStatusBarOffset;
                rootLayout.setPadding(0, 0, 0, 0);
            }

        }
        resizeRoot(maxWidth, maxHeight);
        touchListener.setMaxY(maxHeight);
        touchListener.setMaxX(maxWidth);
    }

    void showIconNow() {
        showIcon(true);
    }

    DiscoveryIconState getIconState() {
        return iconState;
    }

    /**
     * Called by the listener of the bubble at the last index, when its exit animation ends.
     */
    interface AnimationCallback {

        void onFinished();
    }

    /**
     * Starts one bubble's slide-down and fade-out. Its listener later removes the view from the
     * container.
     */
    static class BubbleDismissRunnable implements Runnable {
        private final View view;
        private final AnimationListenerAdapter listener;

        BubbleDismissRunnable(View view, AnimationListenerAdapter listener) {
            this.view = view;
            this.listener = listener;
        }


        @Override
        public void run() {
            final Animation outAnim = AnimationUtils.loadAnimation(Jiny.getContext(), R.anim.jiny_slide_down_and_fade_out);
            outAnim.setAnimationListener(listener);
            view.setVisibility(View.INVISIBLE);
            view.startAnimation(outAnim);
        }
    }
}
