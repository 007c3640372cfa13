/*
 * Gives every image, sound and music file of the game a fixed integer id and binds each id to its
 * file name. Each constant takes the inherited idCounter's current value and then increments it,
 * so declaration order fixes the ids, and resourceCount2 captures the counter after the last one.
 * loadResources passes that count to init and then registers each file name under its constant.
 * TripScreen loads its images through loadImage by these same constants.
 */
package unnamed;

import garletix.Resources;

/**
 * Resource index catalog for this title, in registration order.
 */
public final class ResourceIds extends Resources {
    /**
     * Static fields initialise in textual order, so inserting a constant anywhere shifts the id of
     * every constant after it, and each new constant needs its own register call in loadResources.
     */
    public static final int garleTixPng = idCounter++;  // 0
    public static final int channel1LogoPng = idCounter++;  // 1
    public static final int cbsPng = idCounter++;  // 2
    public static final int dispEnginesPng = idCounter++;  // 3
    public static final int dispHyperwarpPng = idCounter++;  // 4
    public static final int dispMaskingElementPng = idCounter++;  // 5
    public static final int dispWarpFactorPng = idCounter++;  // 6
    public static final int dispTimerPng = idCounter++;  // 7
    public static final int dispCaptainsLogPng = idCounter++;  // 8
    public static final int fontWarpFactorPng = idCounter++;  // 9
    public static final int lightsEnginesPng = idCounter++;  // 10
    public static final int lightsHyperwarpPng = idCounter++;  // 11
    public static final int lightsTimerPng = idCounter++;  // 12
    public static final int dispTorpedoesPng = idCounter++;  // 13
    public static final int lightsRoulettePowerPng = idCounter++;  // 14
    public static final int tripCourseMarkerPng = idCounter++;  // 15
    public static final int tripStarshipPng = idCounter++;  // 16
    public static final int enemiesPng = idCounter++;  // 17
    public static final int torpedo1Png = idCounter++;  // 18
    public static final int torpedo2Png = idCounter++;  // 19
    public static final int torpedo3Png = idCounter++;  // 20
    public static final int explosionPng = idCounter++;  // 21
    public static final int menuShipPng = idCounter++;  // 22
    public static final int correct2Amr = idCounter++;  // 23
    public static final int incorrect2aAmr = idCounter++;  // 24
    public static final int torpedoSmAmr = idCounter++;  // 25
    public static final int explode1Amr = idCounter++;  // 26
    public static final int redAlertV6Amr = idCounter++;  // 27
    public static final int shieldImpactAmr = idCounter++;  // 28
    public static final int warpAmr = idCounter++;  // 29
    public static final int winMid = idCounter++;  // 30
    public static final int starPng = idCounter++;  // 31
    public static final int planet0Png = idCounter++;  // 32
    public static final int planet1Png = idCounter++;  // 33
    public static final int planet2Png = idCounter++;  // 34
    public static final int planet3Png = idCounter++;  // 35
    public static final int planet4Png = idCounter++;  // 36
    public static final int planet5Png = idCounter++;  // 37
    public static final int planet6Png = idCounter++;  // 38
    public static final int planet7Png = idCounter++;  // 39
    public static final int planet8Png = idCounter++;  // 40
    /**
     * Read without incrementing, so it is one past the last id handed out, which equals the number
     * of ids when the counter starts at 0; a constant declared after it would fall outside the
     * count passed to init.
     */
    public static final int resourceCount2 = idCounter;  // 41

    /**
     * init runs first, with 50 and the id count, and then every id is registered. The order of the
     * register calls does not decide which name an id gets, because each call passes its own
     * constant.
     */
    public static void loadResources() {
        init(50, resourceCount2);
        register(garleTixPng, "GarleTix.png");
        register(channel1LogoPng, "Channel1_Logo.png");
        register(cbsPng, "cbs.png");
        register(dispEnginesPng, "disp_engines.png");
        register(dispHyperwarpPng, "disp_hyperwarp.png");
        register(dispMaskingElementPng, "disp_maskingelement.png");
        register(dispWarpFactorPng, "disp_warpfactor.png");
        register(dispTimerPng, "disp_timer.png");
        register(dispCaptainsLogPng, "disp_captainslog.png");
        register(fontWarpFactorPng, "font_warpfactor.png");
        register(lightsEnginesPng, "lights_engines.png");
        register(lightsHyperwarpPng, "lights_hyperwarp.png");
        register(lightsTimerPng, "lights_timer.png");
        register(dispTorpedoesPng, "disp_torpedoes.png");
        register(lightsRoulettePowerPng, "lights_roulettepower.png");
        register(tripCourseMarkerPng, "trip_coursemarker.png");
        register(tripStarshipPng, "trip_starship.png");
        register(enemiesPng, "enemies.png");
        register(torpedo1Png, "Torpedo1.png");
        register(torpedo2Png, "Torpedo2.png");
        register(torpedo3Png, "Torpedo3.png");
        register(explosionPng, "Explosion.png");
        register(menuShipPng, "menuship.png");
        // Ids from here to warpAmr are .amr sound files and winMid is the only .mid file; every
        // other entry, including the star and planet images declared after the sounds, is a .png
        // image.
        register(correct2Amr, "Correct2.amr");
        register(incorrect2aAmr, "Incorrect2a.amr");
        register(torpedoSmAmr, "torpedo_sm.amr");
        register(explode1Amr, "explode1.amr");
        register(redAlertV6Amr, "RedAlertV6.amr");
        register(shieldImpactAmr, "ShieldImpact.amr");
        register(warpAmr, "Warp.amr");
        register(winMid, "win.mid");
        register(starPng, "star.png");
        register(planet0Png, "planet0.png");
        register(planet1Png, "planet1.png");
        register(planet2Png, "planet2.png");
        register(planet3Png, "planet3.png");
        register(planet4Png, "planet4.png");
        register(planet5Png, "planet5.png");
        register(planet6Png, "planet6.png");
        register(planet7Png, "planet7.png");
        register(planet8Png, "planet8.png");
    }
}
