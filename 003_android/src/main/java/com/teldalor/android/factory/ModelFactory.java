/*
 * Turns raw strings, flags and shared runtime state into the event and info models used elsewhere
 * in the package. Most builders create a fresh model and set only the fields they have usable
 * input for, leaving the rest at their defaults. Several builders also read process-wide
 * singletons: the playback session, the assistant core's flow manager, lifecycle tracker and
 * overlay manager, and the sound player. So their output depends on what those objects hold at
 * call time. Two builders can return null instead of a model: the locale builder when there is no
 * market, and the flow trigger builder when there is no event or it is a multi-flow trigger.
 */
package com.teldalor.android.factory;

import com.teldalor.android.AssistantCore;
import com.teldalor.android.audio.OverlayManager;
import com.teldalor.android.audio.SoundPlayer;
import com.teldalor.android.data.models.DiscoveryState;
import com.teldalor.android.data.models.events.AppInfo;
import com.teldalor.android.data.models.events.AssistantInfo;
import com.teldalor.android.data.models.events.ButtonClickEvent;
import com.teldalor.android.data.models.events.ClickEvent;
import com.teldalor.android.data.models.events.ConfigInfo;
import com.teldalor.android.data.models.events.CurrentSongEvent;
import com.teldalor.android.data.models.events.DestroyEvent;
import com.teldalor.android.data.models.events.DeviceInfo;
import com.teldalor.android.data.models.events.DiscoveryEvent;
import com.teldalor.android.data.models.events.FlowTriggerEvent;
import com.teldalor.android.data.models.events.HomeInfo;
import com.teldalor.android.data.models.events.ListenerState;
import com.teldalor.android.data.models.events.LocaleInfo;
import com.teldalor.android.data.models.events.PanelEvent;
import com.teldalor.android.data.models.events.PlaybackEvent;
import com.teldalor.android.data.models.events.SessionEvent;
import com.teldalor.android.data.models.events.SongInfo;
import com.teldalor.android.data.models.events.StateEvent;
import com.teldalor.android.data.models.events.TrackEvent;
import com.teldalor.android.data.models.playlist.PlaylistItem;
import com.teldalor.android.data.models.triggers.TriggerAction;
import com.teldalor.android.data.models.triggers.TriggerEvent;
import com.teldalor.android.session.PlaybackSession;
import com.teldalor.android.time.SystemTime;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Factory class to create models from data.
 */
public class ModelFactory {

    /**
     * Panel Event
     *
     * @return PanelEvent model
     */
    static PanelEvent buildPanelEvent(String event, Boolean panelState) {
        // Each recognised event name sets exactly one boolean flag. An unknown name returns an
        // empty model. The event must be non-null, because a switch on a null String throws
        // NullPointerException.
        PanelEvent model = new PanelEvent();

        switch (event) {
            case "jiny_language_panel":
                model.setLanguagePanel( true);
                break;
            case "jiny_disable_assistant_panel":
                model.setDisableAssistantPanel(true);
                break;
            case "jiny_option_panel":
                model.setOptionPanel(true);
                // Only the option panel carries the panel state; the other panels ignore the
                // panelState argument.
                model.setPanelState(panelState);
                break;

        }

        return model;
    }

    /**
     * Settings Event
     *
     * @return ClickEvent model
     */
    static ClickEvent buildSettingsEvent(Map<String, Map<String, String>> settingsMap) {
        ClickEvent model = new ClickEvent();
        model.setSettings(settingsMap);
        return model;
    }

    static ClickEvent buildClickEvent(Integer thoughtSeed, String eventName) {
        ClickEvent model = new ClickEvent();

        switch (eventName) {
            case "jiny_discovery_icon_click":
                model.setDiscoveryIconClick(true);
                break;
            case "jiny_discovery_cross_click":
                model.setDiscoveryCrossClick(true);
                break;
            case "jiny_normal_thought_bubble_click":
                model.setNormalThoughtBubbleClick(true);
                // The seed is copied only for normal thought bubble clicks and only when present,
                // so a null seed leaves the model's seed unset.
                if(thoughtSeed != null)
                    model.setThoughtSeed(thoughtSeed);
                break;
            case "jiny_language_thought_bubble_click":
                model.setLanguageThoughtBubbleClick(true);
                break;

        }
        return model;
    }

    static ButtonClickEvent buildButtonClickEvent(String event) {
        ButtonClickEvent model = new ButtonClickEvent();

        // Unmatched names fall through without setting any flag, so callers get an all-default
        // model rather than an error.
        switch (event) {
            case "jiny_center_bar_button_click":
                model.setCenterBarButtonClick(true);
                break;
            case "jiny_mute_button_click":
                model.setMuteButtonClick(true);
                break;
            case "jiny_language_change_button_click":
                model.setLanguageChangeButtonClick(true);
                break;
            case "jiny_cross_button_click":
                model.setCrossButtonClick(true);
                break;
            case "jiny_option_selection_click":
                model.setOptionSelectionClick(true);
                break;
            case "jiny_language_selection_click":
                model.setLanguageSelectionClick(true);
                break;
            case "jiny_repeat_button_click":
                model.setRepeatButtonClick(true);
                break;

        }

        return model;
    }
/**
     * Destroy model
     *
     * @return DestroyEvent model
     */
    static DestroyEvent buildDestroyEvent(String event) {
        DestroyEvent model = new DestroyEvent();

        // Destroy and disable are exclusive flags chosen by name; any other name yields a model
        // with neither set.
        switch (event) {
            case "jiny_destroy":
                model.setDestroy(true);
                break;
            case "jiny_disable":
                model.setDisable(true);
                break;

        }
        return model;
    }

    /**
     * Current song event model
     *
     * @param song :
     * @return CurrentSongEvent model
     */
    static CurrentSongEvent buildCurrentSongEvent(PlaylistItem song, Boolean prefetched) {
        CurrentSongEvent model = new CurrentSongEvent();

        // A null song yields an empty model with even the prefetched flag unset.
        if (null != song) {
            // When prefetched, the given song is the current one and the upcoming song is read
            // from the first entry of the flow manager's next-items list. For example, song 7 with
            // next items [9, 12] gives current id "7" and next id "9". An empty or null list
            // leaves the next fields unset.
            if (prefetched) {
                model.setPrefetched( true);
                model.setCurrentSongId(song.getId() + "");
                model.setCurrentSongName(song.getName());
                List<PlaylistItem> nextSongs = AssistantCore.getInstance().getFlowManager().getState().getNextItems();
                if (null != nextSongs && !nextSongs.isEmpty()) {
                    PlaylistItem nextSong = nextSongs.get(0);
                    model.setNextSongId(nextSong.getId() + "");
                    model.setNextSongName(nextSong.getName());
                }
            } else {
                // When not prefetched, the given song is reported as the next song and no
                // current-song fields are set.
                model.setNextSongId(song.getId() + "");
                model.setNextSongName(song.getName());
                model.setPrefetched( false);
            }
        }

        return model;
    }

    /**
     * Current song event model
     *
     * @param song :
     * @return CurrentSongEvent model
     */
    static CurrentSongEvent buildSongChangeEvent(PlaylistItem song, PlaylistItem currentSong, Boolean prefetched) {
        CurrentSongEvent model = new CurrentSongEvent();

        // Unlike the current-song builder, the next song is supplied directly instead of being
        // looked up from the flow manager. The current song is read only in the prefetched branch.
        if (null != song) {
            if (prefetched) {
                model.setPrefetched( true);
                model.setCurrentSongId(currentSong.getId() + "");
                model.setCurrentSongName(currentSong.getName());
                model.setNextSongId(song.getId() + "");
                model.setNextSongName(song.getName());
            } else {
                model.setNextSongId(song.getId() + "");
                model.setNextSongName(song.getName());
                model.setPrefetched( false);
            }
        }

        return model;
    }

    /**
     * Session event model
     * return current session
     *
     * @return SessionEvent model
     */
    static SessionEvent buildSessionEvent() {
        SessionEvent model = new SessionEvent();
        String sessionId = PlaybackSession.getInstance().getSessionId();
        // An empty session id is treated like a missing one, so the model's id stays unset in both
        // cases.
        if (null != sessionId && !sessionId.isEmpty()) {
            model.setSessionId(sessionId);
        }
        return model;

    }

    /**
     * Locale info
     *
     * @return LocaleInfo model
     */
    static LocaleInfo buildLocaleInfo() {
        LocaleInfo model = new LocaleInfo();
        PlaybackSession session = PlaybackSession.getInstance();
        //Set Language
        String langId = session.getLanguageId();
        // Only null triggers the fallback language id; an empty language id is passed through
        // unchanged.
        if (null == langId) {
            langId = "ang";
        }
        model.setLanguageId(langId);

        //Set Market
        String marketId = session.getMarketId();
        // Without a market the whole locale is dropped, including the language already set, so
        // callers must handle a null result.
        if (null == marketId || marketId.isEmpty()) {
            return null;
        } else {
            model.setMarketId(marketId);
        }

        return model;

    }

    /**
     * State event
     *
     * @return StateEvent model
     */
    static StateEvent buildStateEvent(String state) {
        StateEvent model = new StateEvent();

        if (null != state && !state.isEmpty()) {
            // The raw state string is always kept. Only "NORMAL" and "NEGATIVE_UI" additionally
            // set their matching boolean, and other values set neither.
            model.setState(state);
            switch (state) {
                case "NORMAL":
                    model.setNormal(true);
                    break;
                case "NEGATIVE_UI":
                    model.setNegativeUi(true);
                    break;

            }

        }
        return model;
    }

    /**
     * App event
     *
     * @param appID      : application id
     * @param appName    : application name
     * @param appVersion : application version
     * @return AppInfo model
     */
    static AppInfo buildAppInfo(Integer appID, String appName, String appVersion) {
        AppInfo model = new AppInfo();

        if (null != appID) {
            // The numeric app id is stored as its decimal string, e.g. 42 becomes "42".
            model.setAppId(appID.toString());
        }
        if (null != appName && !appName.isEmpty())
            model.setAppName(appName);
        if (null != appVersion && !appVersion.isEmpty())
            model.setAppVersion(appVersion);

        // The activity name comes from the lifecycle tracker's current activity rather than from
        // the arguments. getCanonicalName can return null, for example for anonymous classes,
        // which the check below covers.
        String activityName = AssistantCore.getInstance().getLifecycleTracker().getCurrentActivity().getClass().getCanonicalName();
        if (activityName != null && !activityName.isEmpty())
            model.setActivityName(activityName);


        return model;
    }

    /**
     * Playback event
     *
     * @param appUID : application UID
     * @return PlaybackEvent model
     */
    static PlaybackEvent buildPlaybackEvent(String appUID) {

        PlaybackEvent model = new PlaybackEvent();

        if (null != appUID && !appUID.isEmpty()) {
            model.setAppUid(appUID);
        }

        // With audio disabled the model carries only the app UID, with no timestamp, source or
        // sound id.
        if (PlaybackSession.getInstance().isAudioDisabled()) {
            return model;
        }
        model.setTimestamp(String.valueOf(SystemTime.currentTime()));

        final OverlayManager overlayManager = AssistantCore.getInstance().getOverlayManager();
        // The source becomes TTS only when an overlay manager exists and allows sound for this app
        // UID. In that case the method returns before any sound id lookup.
        boolean isUrlParsed = overlayManager != null && overlayManager.isSoundAllowed(appUID);
        String source;
        if (isUrlParsed) {
            source = "TTS";
            model.setSource(source);
            return model;
        } else {
            source = "MEDIA";
            model.setSource(source);
        }

        // A sound id is looked up only for the MEDIA source. A null id from the sound player
        // leaves the field unset.
        Integer id = SoundPlayer.getSoundId(appUID);

        if (null != id)
            model.setSoundId(id.toString());

        return model;
    }

    static TrackEvent buildTrackEvent(Integer thoughtSeed, String eventId, String eventName, Boolean fetched) {
        TrackEvent model = new TrackEvent();

        // Each optional field is copied only when present. The thought seed is converted to a
        // string, and empty strings for id or name count as absent.
        if (null != thoughtSeed)
            model.setThoughtSeed(thoughtSeed + "");

        if (null != eventId && !eventId.isEmpty())
            model.setEventId(eventId);

        if (null != eventName && !eventName.isEmpty())
            model.setEventName(eventName);

        if (null != fetched)
            model.setFetched(fetched);

        return model;

    }

    /**
     * Set device info
     *
     * @return DeviceInfo model
     */
    public static DeviceInfo buildDeviceInfo() {
        DeviceInfo deviceModel = new DeviceInfo();

        // Both identifiers come from the Identity helper and are set as returned, without null or
        // empty checks.
        deviceModel.setAdvertisingId(Identity.getAdvertisingId());

        deviceModel.setUniqueId(Identity.getUniqueId());
        return deviceModel;
    }

    static String createSessionId() {

        UUID delPrefix = UUID.randomUUID();
        UUID delSuffix = UUID.randomUUID();

        // Two independent random UUIDs are joined by a fixed literal. Each UUID prints as 36
        // characters, so the id is always 36 + 4 + 36 = 76 characters.
        return delPrefix + "NOVA" + delSuffix;
    }

    // Muted takes precedence over the option state, which takes precedence over discovery
    static DiscoveryEvent buildDiscoveryStateEvent() {
        DiscoveryEvent model = new DiscoveryEvent();
        final AssistantCore instance = AssistantCore.getInstance();
        // The active flag is set before any early return, so it is present whatever state is
        // chosen.
        model.setActive(AssistantCore.isActive());
        if (PlaybackSession.getInstance().isMuted()) {
            model.setState(String.valueOf(DiscoveryState.MUTED));
            return model;
        }
        if (instance.getLifecycleTracker().isOptionVisible()) {
            model.setState(DiscoveryState.OPTION.toString());
        } else if (instance.getFlowManager().getState().isDiscovery()) {
            model.setState(String.valueOf(DiscoveryState.DISCOVERY));
        } else {
            model.setState(String.valueOf(DiscoveryState.NORMAL));
        }

        return model;
    }

    static FlowTriggerEvent buildFlowTriggerEvent(TriggerEvent event) {
        FlowTriggerEvent model = null;
        if (null != event) {
            // Multi-flow triggers produce no model; a null event also yields null through the
            // initial value.
            if ("MULTI_FLOW_TRIGGER".equals(event.getType())) {
                return null;
            }
            model = new FlowTriggerEvent();
            model.setName(event.getName());
            // The id is converted by string concatenation, so a numeric id 5 becomes "5".
            model.setId(event.getId() + "");

            TriggerAction action = event.getAction();
            if (null != action) {
                // The song info is wrapped around the trigger action's content; without an action
                // the model has only its name and id.
                model.setSongInfo(new SongInfo(action.getContent()));
            }

        }
        return model;
    }


    static ListenerState getListenerState() {
        // Delegates directly to the playback session's current listener state; no model is built
        // here.
        return PlaybackSession.getInstance().getListenerState();
    }

    /**
     * Build config event
     */
    static ConfigInfo buildConfigEvent() {
        ConfigInfo model = new ConfigInfo();
        // The session's config is attached as returned, without any null check.
        model.setConfig(PlaybackSession.getInstance().getConfig());
        return model;
    }

    /**
     * Assistant info
     */
    static AssistantInfo buildAssistantInfo() {
        AssistantInfo meta = new AssistantInfo();
        // The assistant type is read from a static session field, while the audio flag comes from
        // the session instance.
        meta.setAssistantType(PlaybackSession.assistantType);
        meta.setAudioDisabled( PlaybackSession.getInstance().isAudioDisabled());
        return meta;
    }

    public static HomeInfo buildHomeInfo() {
        // A missing home config yields null rather than an empty HomeInfo, so callers must handle
        // a null result.
        if(PlaybackSession.homeConfig == null) return null;
        HomeInfo homeInfo = new HomeInfo();
        homeInfo.setHomeConfig(PlaybackSession.homeConfig);
        return homeInfo;
    }
}
