/*
 * Runs a floating icon overlay that is inflated once and added either to the current activity's
 * content view or to its decor view. showDiscoveryItems slides the icon and a bubble container up.
 * It then uses a main-thread handler to add one thought bubble at a time, which can be followed by
 * a language bubble. Taps on the icon or on a bubble cancel the pending runnables and call
 * resetState to go back to NORMAL, then notify DiscoveryListener or BubbleListener. Drag events
 * come in through dragCallback, which drives the trash view and the shape scaling. iconState
 * records which offsets resetState has to undo, and handler, slideOutToken and hideRunnable are
 * shared by the scheduling and cancelling paths.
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

import com.teldalor.android.JinyLogger;
import com.teldalor.android.R;
import com.teldalor.android.SdkCore;
import com.teldalor.android.audio.SoundPlayer;
import com.teldalor.android.data.ConfigStore;
import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.data.models.flow.Language;
import com.teldalor.android.ui.custom.DiscoveryItemView;
import com.teldalor.android.ui.custom.RippleLayout;
import com.teldalor.android.ui.custom.TrashView;
import com.teldalor.android.ui.panel.JinyBottomFloaterActivity;
import com.teldalor.android.ui.shape.JinyBgShapeView;
import com.teldalor.android.util.ActivityUtils;
import com.teldalor.android.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryLayout {

    /**
     * DragTouchListener calls back through this object. It records the end of a drag, tests
     * overlap with the trash target, reads the icon's untranslated position and switches the trash
     * and shape visuals by a numeric state id.
     */
    private final DragTouchListener.DragCallback dragCallback = new DragTouchListener.DragCallback() {
        @Override
        public void onDragEnd() {
            // After a drag the icon still carries a translation, and DRAGGED makes resetState pass
            // it through commitIconPosition.
            iconState = DiscoveryIconState.DRAGGED;
        }

        @Override
        public boolean canSnap() {
            // Rect.intersects needs a strict overlap, so rectangles that only share an edge do not
            // count as a snap.
            return Rect.intersects(trashView.getTrashIconBound(), shapeView.getAbsoluteBounds()) ;
        }

        @Override
        public float minBoundY() {
            // Returns the icon's laid-out left edge, because getX() is left plus translationX and
            // subtracting translationX leaves only left.
            return icon.getX() - icon.getTranslationX();
        }

        @Override
        public float maxBoundX() {
            // Returns the icon's laid-out top edge in the same way, as getY() minus translationY.
            return icon.getY() - icon.getTranslationY();
        }

        @Override
        public void setDragState(int stateId) {
            // Id 0 tears down the trash, resets the layout and starts the floater activity with UI
            // mode 4. Id 1 shows the trash and shrinks the shape. Id 2 only tears down the trash.
            // Id 3 restores the shape and the trash but keeps the trash shown.
            switch (stateId) {
                case 0:
                    finishDismiss();
                    resetState();
                    JinyBottomFloaterActivity.startWithUiMode(4);
                    break;
                case 1:
                    trashView.show();
                    shapeView.scaleDown();
                    break;
                case 2:
                    finishDismiss();
                    break;
                case 3:
                    releaseTrash();
                    trashView.show();
                    break;

            }
        }

        // releaseTrash runs first, so the shape is back to normal scale before the trash view is
        // dismissed.
        private void finishDismiss() {
            releaseTrash();
            trashView.dismiss();
        }

        private void releaseTrash() {
            trashView.reset();
            shapeView.scaleNormal();
        }
    };

    /**
     * Root view inflated without a parent; attachToWindow adds it to a window and detachLayout
     * removes it.
     */
    private final RelativeLayout root;

    private final Context context;

    /**
     * Holds the close item and the thought bubbles in the order they are added. It moves up and
     * down together with the icon by slideOffset.
     */
    private final LinearLayout bubbleContainer;

    private final JinyBgShapeView shapeView;
    private final TrashView trashView;
    private final View icon;
    private final RippleLayout rippleLayout;
    private final View gradient;
    private final View hand;

    private final DragTouchListener dragHandler;
    /**
     * Uses the main looper, so every delayed step, hand reveal and slide-out runs on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself every 2500 ms until remainingSteps reaches zero.
     */
    private Runnable stepRunnable;

    /**
     * Number of bubbles not yet added; each step's index is the list size minus this value.
     */
    private int remainingSteps;

    /**
     * Only the most recently posted slide-out is kept here. cancelScheduled uses a non-null value
     * as the sign that slide-outs were posted, then drops all of them by token.
     */
    private SlideOutRunnable slideOutRunnable;

    /**
     * Token passed to postAtTime, so removeCallbacksAndMessages can drop every pending slide-out
     * at once.
     */
    private final Object slideOutToken = new Object();
    /**
     * Pending runnable that makes the hand visible; hideHand removes it and sets it back to null.
     */
    private Runnable hideRunnable;

    private DiscoveryIconState iconState = DiscoveryIconState.NORMAL;

    /**
     * The discovery entrance animation; resetState cancels it if it is still running.
     */
    private AnimatorSet animatorSet;

    /**
     * While true, addThoughtBubble and addLanguageBubble return without adding anything.
     * dismissWithAnimation sets it and clears it again once the last bubble has slid out.
     */
    private boolean suppressed = false;

    private DiscoveryListener discoveryListener;

    /**
     * Taken from the SDK's web bridge. play() is called on dismiss and play(key) for the two
     * onboarding lines.
     */
    private SoundPlayer tracker;

    /**
     * Vertical travel in pixels, because translationY is in pixels. The entrance animates to -150
     * and the reset paths add 150 back to Y.
     */
    private static float slideOffset = 150;

    private View.OnClickListener iconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Taps are ignored while the shape view shows progress.
            if (shapeView.isShowProgress()) {
                return;
            }

            cancelPendingActions();

            // In DISCOVERY the listener is notified while the discovery state is still on screen;
            // in the other states the layout is reset before the listener runs.
            if (iconState == DiscoveryIconState.DISCOVERY) {
                discoveryListener.onDiscoveryTapped();
                resetState();
            } else {
                resetState();
                discoveryListener.onDiscoveryTapped();
            }
        }
    };

    private View.OnClickListener bubbleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Pending steps are cancelled before the reset, so no new bubble is added after the
            // tap. The tag is then parsed into the bubble index.
            cancelPendingActions();
            resetState();
            onBubbleSelected(v.getTag());
        }
    };

    private View.OnClickListener languageBubbleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Resets the layout and clears the pending flag before telling the listener that the
            // language bubble was tapped.
            resetState();
            clearPendingFlag();
            thoughtBubbleListener.onLanguageBubbleClick();
        }
    };

    /**
     * Set on the DiscoveryItemView that showDiscoveryItems adds as the container's first child.
     */
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (thoughtBubbleListener != null) {
                thoughtBubbleListener.onCrossClick();
            }
        }
    };

    private BubbleListener thoughtBubbleListener;

    /**
     * Fills up to three name slots for the language bubble. With two languages, key1 stays empty
     * and key2 and key3 get the two names. With three or more, only the first three are read, and
     * if the first two share a code the first one is skipped. For example, codes [en, en, hi] give
     * key2 = second name and key3 = third name.
     */
    private Runnable languageHintRunnable = new Runnable() {
        @Override
        public void run() {

            List<Language> languages = FlowConfigManager.getInstance().getConfig().getLanguages();

            String key1 = "";
            String key2 = "";
            String key3 = "";

            // get(0) and get(1) run before any size check, so the list needs at least two entries.
            // The post in showDiscoveryItems only happens when the list has more than one
            // language.
            Language language1 = languages.get(0);
            Language language2 = languages.get(1);

            if (languages.size() == 2) {
                key2 = language1.getName();
                key3 = language2.getName();
            } else if (languages.size() > 2) {
                Language language3 = languages.get(2);

                if (language1.getCode().equals(language2.getCode())) {
                    key2 = language2.getName();
                    key3 = language3.getName();
                } else {
                    key1 = language1.getName();
                    key2 = language2.getName();
                    key3 = language3.getName();
                }
            }

            boolean showLeft = FlowConfigManager.getInstance().isLeftAlign();
            addLanguageBubble(key1, key2, key3, showLeft);
        }
    };

    /**
     * Removes the step, language-hint and hand-reveal runnables and clears the pending flag.
     * Slide-out runnables are removed only by cancelScheduled.
     */
    private void cancelPendingActions() {
        if (stepRunnable != null) {
            handler.removeCallbacks(stepRunnable);
        }
        if (languageHintRunnable != null) {
            handler.removeCallbacks(languageHintRunnable);
        }

        if (hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
            hideRunnable = null;
        }
        clearPendingFlag();
    }

    /**
     * Drag handling is turned off during the entrance animation and turned back on by resetState
     * and dismissWithAnimation.
     */
    void setTouchEnabled(boolean enableTouch) {
        dragHandler.setEnabled(enableTouch);
    }

    /**
     * The tag is "NTB_VIEW_TAG" plus the index, as set in addThoughtBubble. Splitting
     * "NTB_VIEW_TAG2" on the prefix gives ["", "2"], so split[1] is the index. A non-numeric
     * remainder is only logged.
     */
    private void onBubbleSelected(Object tag) {

        String string = (String) tag;
        String[] split = string.split("NTB_VIEW_TAG");
        try {
            Integer bubbleIndex = Integer.parseInt(split[1]);
            thoughtBubbleListener.onThoughtBubbleClick(bubbleIndex);
        } catch (NumberFormatException e) {
            JinyLogger.error(e.getMessage());
        }
    }

    private void clearPendingFlag() {
        ConfigStore store = ConfigStore.getInstance();
        if (store.isPending()) {
            store.setPending(false);
        }
    }

    /**
     * DISCOVERY is set while the entrance offsets are applied, NORMAL is the resting state, and
     * DRAGGED is set after a drag has left a translation on the icon.
     */
    public enum DiscoveryIconState {
        DISCOVERY, NORMAL, DRAGGED
    }

    /**
     * Returns to NORMAL without animation. It cancels the entrance, hides the icon, undoes offsets
     * according to the current state, removes the bubbles immediately, fades the gradient and
     * re-enables touch. The icon stays hidden until showIcon runs.
     */
    void resetState() {

        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
            animatorSet = null;
        }

        hideIcon();

        if (iconState == DiscoveryIconState.DISCOVERY) {
            // setY works through translationY. With top 1000 and translation -150, getY() is 850,
            // and setY(1000) brings the translation back to 0. The bubble container is reset the
            // same way.
            icon.setY(icon.getY() + slideOffset);
            bubbleContainer.setY(bubbleContainer.getY() + slideOffset);
            setShapeVisible(true);
        } else if (iconState == DiscoveryIconState.DRAGGED) {
            // Undoes the drag translation before the shape is shown again.
            commitIconPosition();
            setShapeVisible(true);
        }

        iconState = DiscoveryIconState.NORMAL;

        suppressed = false;
        // The non-animated path removes every bubble at once and hides the container.
        hideBubbles(false);

        fadeOutGradient();

        setTouchEnabled(true);

        hideRipple();

        hideHand();
    }

    /**
     * getY() minus translationY is the layout top, and setY(top) leaves no translation, so both
     * axes end at zero translation. For example, top 900 and translation -200 give getY 700, and
     * setY(900) sets the translation to 0.
     */
    void commitIconPosition() {
        icon.setY(icon.getY() - icon.getTranslationY());
        icon.setX(icon.getX() - icon.getTranslationX());
    }

    private void hideHand() {
        if (hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
            hideRunnable = null;
        }
        hand.setVisibility(View.GONE);
    }

    /**
     * Reveals the hand 1000 ms after the icon's entrance ends. The runnable is kept in
     * hideRunnable so hideHand and cancelScheduled can remove it.
     */
    private void scheduleHandReveal() {
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                hand.setVisibility(View.VISIBLE);
            }
        };
        handler.postDelayed(hideRunnable,1000);
    }

    /**
     * Plays the dismiss sound and sets suppressed, so any step that is still running adds no
     * bubbles while they slide out. After the last bubble finishes, the icon's translation
     * animates back to 0 over 200 ms, and the shape reappears when that animation ends.
     */
    void dismissWithAnimation() {

        tracker.play();

        iconState = DiscoveryIconState.NORMAL;

        suppressed = true;

        setTouchEnabled(true);

        removeBubblesAnimated(true, new CompletionCallback() {
            @Override
            public void onComplete() {
                suppressed = false;
                hideHand();
                ObjectAnimator moveDown
                        = ObjectAnimator.ofFloat(icon, View.TRANSLATION_Y, 0);

                moveDown.addListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setShapeVisible(true);
                    }
                });
                moveDown.setDuration(200);
                moveDown.start();
                // Undoes the -slideOffset translation of the container in one jump; the container
                // is hidden right after this callback returns.
                bubbleContainer.setY(bubbleContainer.getY() + slideOffset);
                hideRipple();
            }
        });

        fadeOutGradient();
    }

    interface CompletionCallback {
        void onComplete();
    }

    /**
     * The inflater is cloned with the SDK context, so the layout's views are created with that
     * context. The root is inflated without a parent and is attached later by attachToWindow.
     */
    DiscoveryLayout(Context context, DiscoveryListener listener, BubbleListener ntBubbleListener) {
        this.context = context;
        this.discoveryListener = listener;

        LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(SdkCore.getInstance().getContext());

        root = (RelativeLayout) inflater.inflate(R.layout.jiny_layout_discovery, null, false);

        this.thoughtBubbleListener = ntBubbleListener;
        bubbleContainer = root.findViewById(R.id.container);

        gradient = root.findViewById(R.id.gradient);

        shapeView = root.findViewById(R.id.icon_wrapper);
        icon = root.findViewById(R.id.jiny_icon_view);
        trashView = root.findViewById(R.id.trash_view);
        // The ripple view is looked up inside the icon, so it is one of the icon's descendants.
        rippleLayout = icon.findViewById(R.id.ripple_view);
        hand = root.findViewById(R.id.img_hand);
        // The drag handler has to exist before setupListeners runs, because setupListeners
        // installs it as the icon's touch listener.
        dragHandler = new DragTouchListener(dragCallback);
        setupListeners();

        tracker = SdkCore.getInstance().getWebBridge();
    }

    void bringToFront() {
        root.bringToFront();
    }

    /**
     * Applies the saved left or right alignment once at construction; showDiscoveryItems applies
     * it again on each show.
     */
    private void setupListeners() {

        setIconClickListener();

        boolean isLeft = SdkCore.getInstance().getSettings().isLeftAlign();
        applyBubbleLayout(isLeft);

        icon.setOnTouchListener(dragHandler);
    }

    private void setIconClickListener() {
        icon.setOnClickListener(iconClickListener);
    }

    /**
     * Sets DISCOVERY, shows the gradient, icon and container, and turns dragging off. Three
     * animators then play together: the icon and the container move to translationY -slideOffset
     * over the platform's long animation time, and the icon fades from 0.1 to 1 over the short
     * time.
     */
    private void startDiscoveryAnimation() {
        this.iconState = DiscoveryIconState.DISCOVERY;
        fadeInGradient();
        showIcon();
        showBubbleContainer();

        setTouchEnabled(false);

        // setY here sets the starting translation to minus the navigation bar height. The
        // single-value animators below read their start from the current translation, so they
        // still end at -slideOffset.
        if (DisplayUtils.isImmersive()) {
            int height = DisplayUtils.getNavigationBarHeight((Context)SdkCore.getInstance().getLifecycleTracker().getCurrentActivity());
            icon.setY(icon.getY() - height);
            bubbleContainer.setY(bubbleContainer.getY() - height);
        }

        //icon
        ObjectAnimator animator
                = ObjectAnimator.ofFloat(icon, View.TRANSLATION_Y, -slideOffset);

        animator.setDuration(context.getResources().getInteger(android.R.integer.config_longAnimTime));

        animator.addListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The ripple starts only after the icon has finished moving up, and the hand
                // appears one second after that.
                showRipple();
                scheduleHandReveal();
            }
        });

        //bubble
        ObjectAnimator moveUp
                = ObjectAnimator.ofFloat(bubbleContainer, View.TRANSLATION_Y, -slideOffset);

        moveUp.setDuration(context.getResources().getInteger(android.R.integer.config_longAnimTime));


        //icon
        ObjectAnimator fadeIn
                = ObjectAnimator.ofFloat(icon, View.ALPHA, 0.1f, 1f);

        fadeIn.setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime));

        animatorSet = new AnimatorSet();
        animatorSet.playTogether(animator,fadeIn, moveUp);
        animatorSet.start();
    }

    void setShapeVisible(boolean show) {
        if (show) {
            shapeView.setShapeVisible(true);
        } else {
            shapeView.setShapeVisible(false);
        }
    }

    /**
     * The mouth color only gates the call: the face color is applied only when both colors are
     * non-zero.
     */
    void applyBackgroundColor() {
        FlowConfigManager settings = SdkCore.getInstance().getSettings();
        int ibgColor = settings.getIconFaceColor();
        int shapeColor = settings.getIconMouthColor();
        if (ibgColor != 0 && shapeColor != 0) {
            shapeView.setBgColor(ibgColor);
            shapeView.invalidate();
        }
    }

    /**
     * Adds a close item as the first child, then posts the step runnable at once. Each run adds
     * the bubble at index size minus remainingSteps. With three items, bubbles 0, 1 and 2 appear
     * at about 0, 2500 and 5000 ms. The first run reads index 0 unconditionally, so the list needs
     * at least one item.
     */
    void showDiscoveryItems(final List<String> discoveryItems, boolean showOnboardingLine) {

        final FlowConfigManager settings = FlowConfigManager.getInstance();
        final boolean leftAlign = settings.isLeftAlign();
        applyBubbleLayout(leftAlign);

        startDiscoveryAnimation();
        remainingSteps = discoveryItems.size();

        final ConfigStore configStore = ConfigStore.getInstance();
        // The pending flag is read once here, and that value decides the onboarding audio for
        // every step, even if the flag is cleared later.
        final boolean pending = configStore.isPending();


        View view = new DiscoveryItemView(SdkCore.getInstance().getApplication());
        view.setOnClickListener(closeClickListener);
        view.setVisibility(View.VISIBLE);
        bubbleContainer.addView(view);

        setBubbleGravity(view, gravityFor(leftAlign));
        animateIn(view);

        stepRunnable = new Runnable() {
            @Override
            public void run() {

                // For example, with size 3 and remainingSteps 1, index is 2, which is the last
                // item.
                int index = discoveryItems.size() - remainingSteps;

                String item = discoveryItems.get(index);

                addThoughtBubble(item, index, leftAlign);

                if (showOnboardingLine && pending) {
                    showOnboardingLine(index);
                }

                remainingSteps--;

                if (remainingSteps > 0) {
                    handler.postDelayed(stepRunnable, 2500);
                } else {
                    // After the last bubble, when a hint is pending, the language bubble follows
                    // 1000 ms later. That only happens for English with more than one language.
                    // The pending flag is cleared whether or not the language bubble was
                    // scheduled.
                    if (configStore.isHintPending()) {
                        List<Language> languages = settings.getConfig().getLanguages();

                        if (settings.isEnglish() && languages != null && languages.size() > 1) {
                            handler.postDelayed(languageHintRunnable, 1000);
                        }
                        configStore.setPending(false);
                    }
                }
            }
        };

        handler.post(stepRunnable);

    }

    /**
     * Only indices 0 and 1 have audio; later steps play nothing.
     */
    private void showOnboardingLine(int line) {

        if (line == 0) {
            tracker.play("jiny_discovery_onboarding_line_1");
        } else if (line == 1) {
            tracker.play("jiny_discovery_onboarding_line_2");
        }
    }

    /**
     * A non-forced call does nothing when isDetached is true, which covers both having no parent
     * and sitting in the content view. So it only removes the root from other parents, such as the
     * decor view. A forced call cancels scheduled work and removes the root from any parent, which
     * is cast to FrameLayout.
     */
    public void detachLayout(boolean forcefully) {
        if (!(!forcefully && isDetached())) {
            cancelScheduled();
            if (root.getParent() != null) {
                ((FrameLayout) root.getParent()).removeView(root);
            }
        }
    }


    /**
     * By default the icon and the bubbles align to the parent's end. The icon gets a 10 dp left
     * margin and a -10 dp right margin, which pushes it 10 dp past the edge, and the bubbles get
     * 20 dp and 10 dp. For left alignment these values are mirrored. Copying the current params
     * keeps the width and height, and the gravity of existing children is updated as well.
     */
    private void applyBubbleLayout(boolean showLeft) {

        int rule = RelativeLayout.ALIGN_PARENT_END;

        int gravity = Gravity.CENTER_VERTICAL | Gravity.END;

        int iconMarginLeft = DisplayUtils.dpToPx(context, 10);
        int iconMarginRight = DisplayUtils.dpToPx(context, -10);

        int bubbleMarginLeft = DisplayUtils.dpToPx(context, 20);
        int bubbleMarginRight = DisplayUtils.dpToPx(context, 10);

        if (showLeft) {

            rule = RelativeLayout.ALIGN_PARENT_START;

            gravity = Gravity.CENTER_VERTICAL | Gravity.START;

            iconMarginLeft = DisplayUtils.dpToPx(context, -10);
            iconMarginRight = DisplayUtils.dpToPx(context, 10);

            bubbleMarginLeft = DisplayUtils.dpToPx(context, 10);
            bubbleMarginRight = DisplayUtils.dpToPx(context, 20);
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(icon.getLayoutParams());
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        layoutParams.addRule(rule);
        layoutParams.leftMargin = iconMarginLeft;
        layoutParams.rightMargin = iconMarginRight;

        layoutParams.bottomMargin = DisplayUtils.dpToPx(context, FlowConfigManager.iconBottomMargin);

        icon.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams bubbleLayoutParams = new RelativeLayout.LayoutParams(bubbleContainer.getLayoutParams());

        // Puts the container above the icon; the -10 dp top margin below does not affect that
        // rule.
        bubbleLayoutParams.addRule(RelativeLayout.ABOVE, R.id.jiny_icon_view);
        bubbleLayoutParams.addRule(rule);

        bubbleLayoutParams.topMargin = DisplayUtils.dpToPx(context, -10);
        bubbleLayoutParams.leftMargin = bubbleMarginLeft;
        bubbleLayoutParams.rightMargin = bubbleMarginRight;

        bubbleContainer.setLayoutParams(bubbleLayoutParams);

        for (int i = 0; i < bubbleContainer.getChildCount(); i++) {
            View view = bubbleContainer.getChildAt(i);
            setBubbleGravity(view, gravity);
        }
    }

    /**
     * In immersive mode the size is the screen rect plus the status bar height; otherwise
     * computeScreenRect gives it. The drag bounds get the same width and height.
     */
    void resizeToScreen(boolean immersive) {

        Activity activity = SdkCore.getInstance().getLifecycleTracker().getCurrentActivity();

        int width;
        int height;
        if (immersive) {
            Rect screenRect = DisplayUtils.getScreenRect(activity);
            int statusBarHeight = DisplayUtils.getStatusBarHeight(activity);
            width = screenRect.width();
            height = screenRect.height() + statusBarHeight;
        } else {
            Rect rect = computeScreenRect(activity);
            width = rect.width();
            height = rect.height();
        }

        setLayoutSize(width, height);
        dragHandler.setMaxWidth(width);
        dragHandler.setMaxHeight(height);
    }


    /**
     * Uses the content view's size when it is a separate view at least as wide and as tall as the
     * decor view. Otherwise it uses the decor size minus vertical padding. For example, a
     * 1080x2340 decor with 80 top and 126 bottom padding gives 1080x2134.
     */
    private Rect computeScreenRect(Activity activity) {

        View contentView = ActivityUtils.findContentView(activity);

        FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();

        Rect screenRect = new Rect();

        boolean wideEnough = contentView.getWidth() >= decorView.getWidth();
        boolean longEnough = contentView.getHeight() >= decorView.getHeight();

        boolean eligible = contentView != decorView && wideEnough && longEnough;

        if (eligible) {
            screenRect.set(0, 0, contentView.getWidth(), contentView.getHeight());
        } else {
            int height = decorView.getHeight() - decorView.getPaddingTop() - decorView.getPaddingBottom();
            screenRect.set(0, 0, decorView.getWidth(), height);
        }

        return screenRect;
    }

    void setProgress(boolean showProgressSymbol, int progress) {
        shapeView.setProgress(progress);
        if (showProgressSymbol) {
            shapeView.setShowProgress(false);
        }
    }

    public void hideProgress() {
        shapeView.setShowProgress(false);
    }

    /**
     * detachLayout(false) first, so afterwards the root has no parent or sits in the content view.
     * If the content view is not eligible, the root goes into the decor view at the decor width
     * and the padded height. A content-view parent is force-detached first. If the content view is
     * eligible, the root is added there unless it is already in it. The size and drag bounds are
     * then set, using screen size plus status bar in immersive mode.
     */
    void attachToWindow() {

        detachLayout(false);

        Activity activity = SdkCore.getInstance().getLifecycleTracker().getCurrentActivity();

        View contentView = ActivityUtils.findContentView(activity);

        FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();

        int height = decorView.getHeight() - decorView.getPaddingTop() - decorView.getPaddingBottom();

        boolean wideEnough = contentView.getWidth() >= decorView.getWidth();
        boolean longEnough = contentView.getHeight() >= decorView.getHeight();
        boolean eligible = contentView != decorView && wideEnough && longEnough;

        if (!eligible) {
            if (root.getParent() == null) {

                ViewGroup.LayoutParams layoutParams
                        = new ViewGroup.LayoutParams(decorView.getWidth(), height);

                root.setLayoutParams(layoutParams);
                decorView.addView(root);
            } else if (root.getParent() != decorView) {
                detachLayout(true);

                ViewGroup.LayoutParams layoutParams
                        = new ViewGroup.LayoutParams(decorView.getWidth(), height);

                root.setLayoutParams(layoutParams);
                decorView.addView(root);
            }
        } else {
            if (root.getParent() != null) {
                // The root is already in place, so the size and drag bounds are left unchanged.
                if (root.getParent() == contentView) return;
                detachLayout(true);
            }

            ((ViewGroup) contentView).addView(root);
        }

        int width = decorView.getWidth();
        if (DisplayUtils.isImmersive()) {
            Rect screenRect = DisplayUtils.getScreenRect(activity);
            int statusBarHeight = DisplayUtils.getStatusBarHeight(activity);
            width = screenRect.width();
            height = screenRect.height() + statusBarHeight;
        }

        setLayoutSize(width, height);

        dragHandler.setMaxHeight(height);
        dragHandler.setMaxWidth(width);
    }

    /**
     * Casts to FrameLayout.LayoutParams, so any existing params on the root must be of that type.
     * When there are none, new ones are created.
     */
    private void setLayoutSize(int width, int height) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) root.getLayoutParams();

        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(width,height);
        } else {
            layoutParams.width = width;
            layoutParams.height = height;
        }
        root.setLayoutParams(layoutParams);
    }

    /**
     * Treats both having no parent and sitting in the current content view as detached; only other
     * parents count as attached.
     */
    private boolean isDetached() {

        ViewParent parent = root.getParent();

        if (parent == null) {
            return true;
        }

        View contentView = ActivityUtils
                .findContentView(SdkCore.getInstance().getLifecycleTracker().getCurrentActivity());

        return parent == contentView;
    }

    /**
     * The gradient becomes VISIBLE only when the alpha animation ends.
     */
    private void fadeInGradient() {
        gradient.animate().alpha(1.0f)
                .setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime))
                .setListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        gradient.setVisibility(View.VISIBLE);
                    }
                }).start();
    }

    private void fadeOutGradient() {
        gradient.animate().alpha(0.0f)
                .setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime))
                .setListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        gradient.setVisibility(View.INVISIBLE);
                    }
                }).start();
    }

    /**
     * Copying into LinearLayout.LayoutParams keeps any width and height already set, such as the
     * width cap from addThoughtBubble, and adds the gravity and a 5 dp bottom margin.
     */
    private void setBubbleGravity(View view, int gravity) {
        LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(view.getLayoutParams());
        textViewLayoutParams.gravity = gravity;
        textViewLayoutParams.bottomMargin = DisplayUtils.dpToPx(context, 5);
        view.setLayoutParams(textViewLayoutParams);
    }

    /**
     * Does nothing while suppressed. measure(0, 0) uses UNSPECIFIED for both sides, which gives
     * the text's natural width. If that is more than getAnchorY()/2 pixels, the bubble's width is
     * capped at that value, so an anchor of 1080 caps it at 540. The tag carries the index that
     * onBubbleSelected parses.
     */
    private void addThoughtBubble(String text, Integer index, boolean showLeft) {

        if (suppressed) {
            return;
        }

        int gravity = gravityFor(showLeft);

        LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(SdkCore.getInstance().getContext());
        View view = inflater.inflate(R.layout.jiny_layout_thought_bubble, bubbleContainer, false);

        TextView textView = view.findViewById(R.id.text_discovery);

        // A null or empty text leaves the layout's default text unchanged.
        if (text != null && !text.isEmpty()) {
            textView.setText(text.trim());
        }

        if (showLeft) {
            textView.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
        } else {
            textView.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_END);
        }

        textView.measure(0, 0);

        if (textView.getMeasuredWidth() > SdkCore.getInstance().getSettings().getAnchorY()/2) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(SdkCore.getInstance().getSettings().getAnchorY()/2, RelativeLayout.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(layoutParams);
        }

        setBubbleGravity(view, gravity);

        view.setOnClickListener(bubbleClickListener);

        view.setTag("NTB_VIEW_TAG" + index);

        bubbleContainer.addView(view);

        animateIn(view);
    }

    private int gravityFor(boolean showLeft) {
        int gravity = Gravity.CENTER_VERTICAL | Gravity.END;

        if (showLeft) {
            gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        }
        return gravity;
    }

    /**
     * Fills the three text slots, where empty keys give empty text, and tints the texts and the
     * speaker icon with the face color when it is non-zero. Does nothing while suppressed.
     */
    private void addLanguageBubble(String key1, String key2, String key3, boolean showLeft) {

        if (suppressed) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(SdkCore.getInstance().getContext());
        View view = inflater.inflate(R.layout.jiny_layout_language_thought_bubble,
                bubbleContainer,
                false);

        TextView text1 = view.findViewById(R.id.primary_language);
        text1.setText(key1);

        TextView text2 = view.findViewById(R.id.secondary_language);
        text2.setText(key2);

        TextView text3 = view.findViewById(R.id.tertiary_language);
        text3.setText(key3);

        ImageView speaker = view.findViewById(R.id.thought_speaker);
        int color = SdkCore.getInstance().getSettings().getIconFaceColor();

        if (color != 0) {
            text1.setTextColor(color);
            text2.setTextColor(color);
            text3.setTextColor(color);
            speaker.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        setBubbleGravity(view, gravityFor(showLeft));

        view.setOnClickListener(languageBubbleClickListener);

        bubbleContainer.addView(view);

        animateIn(view);
    }

    /**
     * The view is made visible before the slide-up animation starts.
     */
    private void animateIn(View view) {
        Animation animation = AnimationUtils.loadAnimation(SdkCore.getInstance()
                .getContext(), R.anim.jiny_slide_up_and_fade_in);

        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    /**
     * Two ripples, both in the fallback color.
     */
    private void showRipple() {
        rippleLayout.setVisibility(View.VISIBLE);
        List<Integer> colors = new ArrayList<>();
        Integer color = FlowConfigManager.getInstance().getFallbackColor();
        colors.add(color);
        colors.add(color);
        rippleLayout.setRippleCount(2);
        rippleLayout.setRippleColors(colors);
        rippleLayout.startRipple();
    }

    private void hideRipple() {
        rippleLayout.setVisibility(View.INVISIBLE);
    }

    private void hideBubbles(boolean animate) {
        removeBubblesAnimated(animate, null);
    }

    /**
     * The non-animated path removes all children and hides the container without calling the
     * callback. With animate true and no children, the method returns at once and the callback is
     * not called. Otherwise every child gets a slide-out posted for the same uptime, 400 ms from
     * now, under slideOutToken, and they run in the order they were posted.
     */
    private void removeBubblesAnimated(boolean animate, final CompletionCallback callback) {

        if (!animate) {
            removeBubblesImmediately();
            hideBubbleContainer();
            return;
        }

        if (bubbleContainer.getChildCount() <= 0) {
            return;
        }

        // Taken before the loop. The child count does not change while the loop runs, because
        // removals are posted rather than done here.
        final int lastIndex = bubbleContainer.getChildCount() - 1;
        for (int i = 0; i < bubbleContainer.getChildCount(); i++) {

            final View child = bubbleContainer.getChildAt(i);

            final int finalCount = i;

            AnimationListenerAdapter listener = new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {

                    // The callback and container hiding happen only when the last child, which
                    // starts last and so finishes last, is done, and only if a callback was given.
                    if (finalCount == lastIndex) {
                        if (callback != null) {
                            callback.onComplete();
                            hideBubbleContainer();
                        }
                    }

                    // The child is hidden at once, and its removal is posted so that it runs after
                    // this animation callback rather than inside it.
                    child.setVisibility(View.INVISIBLE);

                    bubbleContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            bubbleContainer.removeView(child);
                        }
                    });
                }
            };

            // Overwritten on each pass, so only the last posted runnable is kept. Cancelling works
            // through the shared token.
            slideOutRunnable = new SlideOutRunnable(child, listener);
            handler.postAtTime(slideOutRunnable, slideOutToken, SystemClock.uptimeMillis() + 400);
        }
    }

    /**
     * Goes from the last index down, so each removal leaves the indices still to be visited
     * unchanged.
     */
    private void removeBubblesImmediately() {
        if (bubbleContainer.getChildCount() <= 0) {
            return;
        }

        View start = bubbleContainer.getChildAt(0);

        start.setVisibility(View.INVISIBLE);

        for (int i = bubbleContainer.getChildCount() - 1; i >= 0; i--) {
            View toRemove = bubbleContainer.getChildAt(i);
            toRemove.setVisibility(View.INVISIBLE);
            bubbleContainer.removeView(toRemove);
        }
    }

    private void hideBubbleContainer() {
        bubbleContainer.setVisibility(View.INVISIBLE);
    }

    private void showBubbleContainer() {
        bubbleContainer.setVisibility(View.VISIBLE);
    }


    private void hideIcon() {
        icon.setVisibility(View.INVISIBLE);
    }

    /**
     * Brings the root to the front. The shape shows in NORMAL or DRAGGED and is hidden in
     * DISCOVERY.
     */
    void showIcon() {

        bringToFront();
        icon.setVisibility(View.VISIBLE);
        setShapeVisible(iconState == DiscoveryIconState.NORMAL || iconState == DiscoveryIconState.DRAGGED);
    }


    /**
     * Drops every slide-out posted with the token, plus the pending hand reveal. hideRunnable
     * itself is left set.
     */
    private void cancelScheduled() {
        if (slideOutRunnable != null) {
            handler.removeCallbacksAndMessages(slideOutToken);
        }

        if (hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
        }
    }

    DiscoveryIconState getIconState() {
        return iconState;
    }

    /**
     * Slides one bubble out with the listener that removeBubblesAnimated built for it.
     */
    static class SlideOutRunnable implements Runnable {

        private final View view;
        private final AnimationListenerAdapter listener;

        SlideOutRunnable(View view, AnimationListenerAdapter listener) {

            this.view = view;
            this.listener = listener;
        }

        @Override
        public void run() {
            Animation animation = AnimationUtils.loadAnimation(SdkCore.getInstance().getContext(),
                    R.anim.jiny_slide_down_and_fade_out);
            animation.setAnimationListener(listener);

            // ViewGroup still draws a child that is not visible while it has an animation
            // attached, so the slide-out plays and the view stays hidden once it ends.
            view.setVisibility(View.INVISIBLE);
            view.startAnimation(animation);
        }
    }
}
