/*
 * Creates the computer rival karts and a pool of ten traffic karts, places traffic on the track as
 * the player moves forward, and draws both groups. The constructor turns the config params into
 * traffic zones and records, for each track segment, which zone covers it in slotTable. When the
 * point ten segments ahead of the player enters a new zone, spawnTraffic puts pooled karts on
 * chosen segments of that zone. update spawns new traffic, frees karts left behind and steps the
 * rest; render draws only karts that are active and on track.
 */
import java.util.Random;

final class TrafficManager {
    private static final int MAX_TRAFFIC = 10;

    public Kart[] rivals;                 // masini din computer
    public int rivalCount;                // numarul de masini din computer
    public Kart[] traffic;                // masini din traffic
    public CarModel[] drivers;
    public int driverCount;
    public boolean trafficEnabled;
    public boolean hasRivals;
    private Random random;
    private Game game;
    private int trackLength;
    /**
     * The second entry is an occupancy marker: spawnTraffic skips any segment whose value is
     * positive.
     */
    private short[][] slotTable; // -1 = no traffic, otherwise segment provider index
    private short[][] segments;             // provider segment entries: [start, end, ...]
    private short currentSegment;       // index of the traffic segment currently in use
    /**
     * clock is a fixed Y rotation that render applies to every traffic matrix after the kart's
     * own; scratch holds the combined result.
     */
    private Matrix scratch, clock;

    public TrafficManager(TrackRoad road, Game game, TrackConfig config, CarModel rivalConfig,
                   boolean trafficEnabled, int rivalCount, int handicap, boolean flipped) {
        this.game = game;
        this.random = new Random();
        this.scratch = new Matrix();
        this.clock = new Matrix();
        this.clock.setIdentity();
        this.clock.setRotY(1980);

        this.trackLength = road.segmentCount;
        this.trafficEnabled = trafficEnabled;
        this.rivalCount = rivalCount;
        if (this.rivalCount > 0) this.hasRivals = true;
        else this.hasRivals = false;

        // Shared Kart settings are configured before any kart is built, and Kart.turnLimit,
        // restSpeed and smoothing are read just below.
        Kart.setup(road, game, handicap, flipped);

        if (hasRivals) {
            rivals = new Kart[this.rivalCount];
            for (int i = 0; i < this.rivalCount; i++) {
                rivals[this.rivalCount - 1 - i] = new Kart();
                rivals[this.rivalCount - 1 - i].active = true;
                rivals[this.rivalCount - 1 - i].setConfig(rivalConfig);
                // Rivals are filled from the end of the array. With rivalCount 3, i=0 fills index
                // 2 with first argument 3 at segment 6, and i=2 fills index 0 with first argument
                // 1 at segment 18, with speed restSpeed plus 2*smoothing.
                rivals[this.rivalCount - 1 - i].reset(this.rivalCount - 1 - i + 1, (i + 1) * 6, 0, Kart.turnLimit, Kart.restSpeed + i * Kart.smoothing, 22);
            }
        }

        if (this.trafficEnabled) {
            traffic = new Kart[MAX_TRAFFIC];
            for (int i = 0; i < MAX_TRAFFIC; i++) {
                traffic[i] = new Kart();
                traffic[i].active = false;
            }
            currentSegment = -1;
            slotTable = new short[trackLength][];
            for (int i = 0; i < trackLength; i++) {
                slotTable[i] = new short[2];
                slotTable[i][0] = -1; // none until a zone covers it
            }
            // Each zone keeps five shorts, of which [0] is its first segment and [1] its last.
            segments = new short[config.paramCount][5];

            int previous = 0;
            for (int i = 0; i < config.paramCount; i++) {
                System.arraycopy(config.params[i], 0, segments[i], 0, 5);
                short start = segments[i][0];
                if (start > previous + 1)
                    for (int j = previous + 1; j < start; j++) {
                        slotTable[j][0] = -1; // none
                        slotTable[j][1] = 0;
                    }
                short end = segments[i][1];
                // Zone ends past the track are clamped, e.g. end 250 on a 200-segment track
                // becomes 199.
                if (end > trackLength - 1) {
                    end = (short) (trackLength - 1);
                    segments[i][1] = end;
                }
                // If zones overlap, the later param overwrites the earlier one's segments.
                for (int j = start; j <= end; j++) {
                    slotTable[j][0] = (short) i;
                    slotTable[j][1] = 0;
                }
                previous = end;
            }

            driverCount = 4;
            drivers = new CarModel[driverCount];
            for (int i = 0; i < driverCount; i++) {
                drivers[i] = new CarModel(CarMenu.CAR_NAMES[5 + i], "sunday driver",
                        CarMenu.CAR_PHYSICS[5 + i], false, CarMenu.ICON_RECTS[5 + i]);
                drivers[i].flags = 1;
            }
        }
    }

    public final void update() {
        if (!trafficEnabled) return;
        spawnTraffic();
        for (int i = 0; i < MAX_TRAFFIC; i++) {
            Kart car = traffic[i];
            if (car.active) {
                // Counts how many segments the player is ahead of the car, wrapping at the start
                // line. With trackLength 100, player 2 and car 97, this is (2-97+100)%100 = 5, so
                // the car is freed.
                int behind = (game.segment - car.segment + trackLength) % trackLength;
                if (behind > 4 && behind < trackLength / 2 && currentSegment > 0)      // free cars left more than 4 segments behind the player
                    car.active = false;
                else {
                    car.updateTransform();
                    car.step();
                }
            }
        }
    }

    private void spawnTraffic() {
        try {
        	if (game.facingBack) return;
            // Looks ten segments ahead, wrapping past the end of the track.
            int playerSegment = (game.segment + 10 + trackLength) % trackLength;
            // Spawning happens once, when the lookahead first enters a zone, not on every call.
            if (slotTable[playerSegment][0] == currentSegment) return;   // skip if same segment of traffic
            currentSegment = slotTable[playerSegment][0];
            if (currentSegment < 0) return; // no traffic zone
            int minSegment = segments[currentSegment][0];  // min segment limit
            short maxSegment = segments[currentSegment][1];  // max segment limit
            int carsInterval = 0;
            int totalTraffic = MAX_TRAFFIC;
            int lastVariant = -1;
            int segmentRange = maxSegment - minSegment;
            // Cars are never placed behind the lookahead point.
            if (minSegment < playerSegment) minSegment = playerSegment;
            if (segmentRange <= 0) segmentRange = 1;
            for (int i = minSegment; i <= maxSegment; i++) {
                // nextInt can be negative, and a negative remainder is never above 10. For zones
                // spanning 11 segments or fewer, no segment is skipped here.
                if (random.nextInt() % segmentRange > 10) continue;   // randomly skip zonele de trafic
                if (slotTable[i][1] > 0) continue;
                // Only segments that are multiples of 6 get a car.
                if (i % 6 != 0) continue;
                // At most MAX_TRAFFIC cars are placed for each zone entry.
                if (--totalTraffic < 0) return;
                int variant = Math.abs(random.nextInt()) % driverCount;
                if (variant == lastVariant) {
                    variant++;
                    variant = variant % driverCount;
                }       // don't use car from the same model as last one
                lastVariant = variant;
                if (!spawnVehicle(i, variant, 3)) return;        // no more cars available
                // Together with the loop's own increment, the next candidate is at least
                // segmentRange/10 + 7 ahead, e.g. 13 for a range of 60.
                i += segmentRange / 10 + 6;
            }
        } catch (Exception e) {
            // Any failure while spawning is shown as status text instead of being passed to the
            // caller.
            RaceScreen.statusText = "trflist:" + e.toString();
        }
    }

    /**
     * Reuses the first inactive pool slot, and returns false when all ten are active.
     */
    private boolean spawnVehicle(int segment, int driver, int lane) {
        for (int i = 0; i < MAX_TRAFFIC; i++) {
            Kart kart = traffic[i];
            if (!kart.active) {
                kart.active = true;
                kart.setConfig(drivers[driver]);
                kart.reset(-1, segment, lane, 40, 0, 1);
                return true;
            }
        }
        return false;
    }

    public final void render(Renderer renderer) {
        if (trafficEnabled)
            for (int i = 0; i < MAX_TRAFFIC; i++) {
                Kart car = traffic[i];
                if (car.active && car.onTrack) {
                    // Traffic matrices are built in scratch and then rotated by clock; rivals are
                    // drawn with their built matrix unchanged.
                    scratch.set(car.buildMatrix());
                    scratch.multiplyBy(clock);
                    car.config.draw(renderer, scratch, 0, 0);
                }
            }
        if (hasRivals)
            for (int i = 0; i < rivalCount; i++) {
                Kart kart = rivals[i];
                if (kart.active && kart.onTrack)
                    kart.config.draw(renderer, kart.buildMatrix(), 0, 0);
            }
    }
}
