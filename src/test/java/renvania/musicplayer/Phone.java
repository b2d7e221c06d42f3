/*
 * Sets up the device side of the tests under Robolectric. start() fills the media provider from
 * stubs/library.csv, registers each song's duration and tags with the player, extractor and tag
 * reader shadows, creates MainService and makes bindService return its binder. Services live in a
 * map by class name, which create() fills and idle() reads, so intents started for a service reach
 * the instance already made; idle() must be called after any action that may start one. Offline
 * keeps the tests off the network and PhoneEqualizer gives the equalizer shadow presets and
 * levels.
 */
package renvania.musicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The phone's part under Robolectric, for the tests and the start: the media library stand-in
 * filled from stubs/library.csv, the player's and extractor's data for each song, MainService
 * created and handed to bindService, and the intents started for services passed on to them.
 */
public class Phone {

	/**
	 * The service made by the latest start(); songId() reads the library from it.
	 */
	public static MainService service;
	/**
	 * Keyed by class name, so each service class has at most one instance that receives started
	 * intents.
	 */
	static Map<String, Service> services = new HashMap<>();
	/**
	 * Static and only ever incremented, so every onStartCommand call gets a new start id.
	 */
	static int startId;
	static List<ActivityController<?>> screens = new ArrayList<>();

	/** Fills the library, creates MainService and binds it; returns the service. */
	public static MainService start() throws Exception {
		// The gate is cleared first, so a latch left by an earlier test cannot hold this test's
		// connections.
		Offline.gate = null;
		ProxySelector.setDefault(new Offline());
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(device.MediaStoreProvider.class, "media");
		List<String> lines = Files.readAllLines(new File("stubs/library.csv").toPath());
		String[] columns = lines.get(0).split(",");
		Map<String, Long> genres = new HashMap<>(), playlists = new HashMap<>();
		for (String line : lines.subList(1, lines.size())) {
			// The -1 limit keeps trailing empty cells, so a row with no genre or playlist still
			// has cells 8 and 9, as empty strings.
			String[] cells = line.split(",", -1);
			ContentValues values = new ContentValues();
			// Only the first eight columns are inserted as song rows; the remaining cells name the
			// genre and playlist.
			for (int i = 0; i < 8; i++) {
				values.put(columns[i], cells[i]);
			}
			long id = ContentUris.parseId(app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
			addMember(genres, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, cells[8], id, 0);
			// Genres get play order 0, which addMember leaves out; playlist members take the song
			// id as their play_order, so they play in row order.
			addMember(playlists, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, cells[9], id, id);
			// Cell 5 is the file path and cell 4 the duration passed to the player; cells 0 to 2
			// become the title, artist and album tags.
			addMedia(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), cells[5], Integer.parseInt(cells[4]), cells);
		}
		// Services from an earlier test are dropped so that idle() never delivers intents to them.
		services.clear();
		service = (MainService) create(new ComponentName(app, MainService.class));
		// Any bindService for MainService is then answered with this service's binder, so screens
		// bind to the same instance the tests hold.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), service.onBind(null));
		idle();
		return service;
	}

	/** Builds a screen, shows it as the system does and keeps it for stop(). */
	public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) throws Exception {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		idle();
		return screen;
	}

	/** Closes the screens a test opened, so that none of their timers runs on into the next test. */
	public static void stop() {
		for (ActivityController<?> screen : screens) {
			screen.close();
		}
		screens.clear();
	}

	/** Adds a song to a named genre or playlist, made on first use. */
	static void addMember(Map<String, Long> ids, Uri table, String name, long songId, long playOrder) {
		// An empty cell means the song has no genre or playlist.
		if (name.isEmpty()) {
			return;
		}
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		if (!ids.containsKey(name)) {
			ContentValues values = new ContentValues();
			values.put("name", name);
			// The first time a name is seen its row is inserted and its id kept, so later songs
			// join the same genre or playlist.
			ids.put(name, ContentUris.parseId(resolver.insert(table, values)));
		}
		ContentValues member = new ContentValues();
		member.put("audio_id", songId);
		// Zero means no play order, so the column is left out.
		if (playOrder > 0) {
			member.put("play_order", playOrder);
		}
		resolver.insert(Uri.withAppendedPath(ContentUris.withAppendedId(table, ids.get(name)), "members"), member);
	}

	/** The library id of the song with this title. */
	public static long songId(String title) {
		for (Song song : service.getSongs()) {
			if (song.getTitle().equals(title)) {
				return song.getId();
			}
		}
		// An unknown title fails the test at once rather than giving an id no song has.
		throw new AssertionError(title);
	}

	/** Gives an album a cover in the media library, as the phone's media scanner would. */
	public static void cover(long albumId) throws Exception {
		File art = File.createTempFile("cover", ".png");
		// A real 4 by 4 PNG is written, so the cover file decodes.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", art);
		ContentValues values = new ContentValues();
		values.put("album_id", albumId);
		values.put("_data", art.getPath());
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://media/external/audio/albumart"), values);
	}

	/** What the device's player, extractor and tag reader know of one song. */
	public static void addMedia(Uri uri, String path, int duration, String[] tags) {
		Application app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration, 0);
		// The same info is registered for the content URI and for the file path, so the player
		// knows the duration whichever source the service opens.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), info);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(new File(path))), info);
		MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 2);
		// The extractor gets one stereo 44100 Hz MPEG audio track with no sample data.
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[0]);
		ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, tags[0]);
		ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, tags[1]);
		ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, tags[2]);
	}

	/** Creates the service a component names, as the system does on its first start. */
	static Service create(ComponentName component) throws Exception {
		// The service is created only, not started; start intents are delivered by idle().
		Service created = (Service) Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class)).create().get();
		services.put(component.getClassName(), created);
		return created;
	}

	/** Runs the main looper and hands each intent started for a service to its onStartCommand. */
	public static void idle() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent started;
		do {
			// The looper runs first, since callbacks may start services; one started intent is
			// then delivered.
			shadowOf(Looper.getMainLooper()).idle();
			started = shadowOf(app).getNextStartedService();
			if (started != null) {
				Service target = services.get(started.getComponent().getClassName());
				if (target == null) {
					// A service started before anything created it is created here, as the system
					// would on its first start.
					target = create(started.getComponent());
				}
				// The loop repeats because onStartCommand may post work or start more services,
				// and ends only when the looper is idle and no started intent remains.
				target.onStartCommand(started, 0, ++startId);
			}
		} while (started != null);
	}

	/**
	 * The update check fetches the store page on a thread of its own. No test may reach the
	 * network, so every connection is refused before it is made; a gate can hold the thread first.
	 */
	public static class Offline extends ProxySelector {
		/**
		 * Volatile because the update thread reads it while a test thread sets it.
		 */
		public static volatile CountDownLatch gate;

		@Override
		public List<Proxy> select(URI uri) {
			try {
				if (gate != null) {
					// A test holds the thread here until it counts the latch down, or for at most
					// 10 seconds; an interrupt just lets it go on.
					gate.await(10, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
			}
			// Throwing instead of returning a proxy list gives the connection no route, whatever
			// the URI.
			throw new IllegalArgumentException("No network in tests: " + uri);
		}

		@Override
		public void connectFailed(URI uri, SocketAddress address, IOException e) {
		}
	}

	/**
	 * ShadowEqualizer knows only the number of bands (5) and of presets (0): the level range and
	 * centre frequencies read as 0, and presets neither exist nor set levels. This fills them in as
	 * a phone's equalizer does: -1500..1500 mB, two presets, a preset sets the band levels and a
	 * band level makes the preset custom (-1).
	 */
	@Implements(android.media.audiofx.Equalizer.class)
	public static class PhoneEqualizer extends ShadowEqualizer {
		/**
		 * One centre frequency for each of the five bands.
		 */
		static final int[] FREQS = {60000, 230000, 910000, 3600000, 14000000};
		static final String[] NAMES = {"Normal", "Rock"};
		/**
		 * Band levels for each preset, indexed by preset number; preset 1 sets band 0 to 500.
		 */
		static final short[][] LEVELS = {{0, 0, 0, 0, 0}, {500, 300, -100, 300, 500}};

		static ByteBuffer bytes(int size, Number... values) {
			// Each value takes size bytes in native order, so bytes(2, -1500, 1500) gives a
			// four-byte buffer of two shorts.
			ByteBuffer buffer = ByteBuffer.allocate(size * values.length).order(ByteOrder.nativeOrder());
			for (Number value : values) {
				if (size == 2) {
					buffer.putShort(value.shortValue());
				} else {
					buffer.putInt(value.intValue());
				}
			}
			// Rewound so the reader starts at the first value.
			buffer.rewind();
			return buffer;
		}

		@Override
		protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
			// The key is read in native order, the order the values are built in. Its first int is
			// the parameter, and the second the band or preset index for the lookups below.
			key.order(ByteOrder.nativeOrder());
			int param = key.getInt(0);
			if (param == android.media.audiofx.Equalizer.PARAM_LEVEL_RANGE) {
				return Optional.of(bytes(2, -1500, 1500));
			} else if (param == android.media.audiofx.Equalizer.PARAM_CENTER_FREQ) {
				return Optional.of(bytes(4, FREQS[key.getInt(4)]));
			} else if (param == android.media.audiofx.Equalizer.PARAM_GET_NUM_OF_PRESETS) {
				return Optional.of(bytes(2, NAMES.length));
			} else if (param == android.media.audiofx.Equalizer.PARAM_GET_PRESET_NAME) {
				// The preset name ends with a zero byte, which marks the end of the string.
				return Optional.of(ByteBuffer.wrap((NAMES[key.getInt(4)] + "\0").getBytes()));
			}
			// Every other parameter keeps the shadow's default.
			return super.getDefaultParameter(key);
		}

		@Implementation
		@Override
		protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
			int status = super.native_setParameter(psize, param, vsize, value);
			ByteBuffer key = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
			if (key.getInt(0) == android.media.audiofx.Equalizer.PARAM_CURRENT_PRESET) {
				// The value's first short picks the preset; its row in LEVELS is written as the
				// level of each band.
				short[] levels = LEVELS[ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0)];
				for (int band = 0; band < levels.length; band++) {
					// These calls go to the shadow's own setter, not to this override, so setting
					// the bands does not turn the preset into custom.
					super.native_setParameter(8, bytes(4, android.media.audiofx.Equalizer.PARAM_BAND_LEVEL, band).array(), 2, bytes(2, levels[band]).array());
				}
			} else if (key.getInt(0) == android.media.audiofx.Equalizer.PARAM_BAND_LEVEL) {
				// A band level set from outside marks the preset as custom, -1, as a phone's
				// equalizer does.
				super.native_setParameter(4, bytes(4, android.media.audiofx.Equalizer.PARAM_CURRENT_PRESET).array(), 2, bytes(2, -1).array());
			}
			return status;
		}
	}
}
