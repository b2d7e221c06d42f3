/*
 * Activity that lets the user tick several songs from MainService's library and apply one bulk
 * action to them: play them as a queue, add them to or remove them from favorites, add them to a
 * playlist, share them or delete them. onStart starts and binds the service. Once the connection
 * callback runs, loadSongList fetches and sorts the songs, resets the selection and installs the
 * long-press menu. multiselect, given a row view, edits selectedIds and the header count, and both
 * popup menus route to the action methods, most of which finish the activity after handing work to
 * the service. A 100 ms timer mirrors the service's play state, title, artist and album art into
 * the bottom bar.
 */
package renvania.musicplayer;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import power.amp.musicplayer.audioplayer.R;

public class MultiSelect extends AppCompatActivity {

	ImageView albumArtView, dotsButton, prevButton, playPauseButton,
			nextButton;
	TextView headerText, songNameText, artistNameText;
	/**
	 * Stays "Songs" unless onServiceConnected replaces it with the "intentextra" extra. It decides
	 * whether row ticking and the long-press menu are active, and what the long-press favorites
	 * item does.
	 */
	String listType = "Songs";
	ListView listView;
	ArrayList<Song> songs;
	/**
	 * Ids of ticked songs in the order they were ticked, and playSelected queues them in that
	 * order. loadSongList replaces this with an empty list each time the service connects.
	 */
	ArrayList<Long> selectedIds;
	/**
	 * serviceBound guards the service calls in the buttons, timer and dialogs. allSelected flips
	 * only in toggleSelectAll, so ticking rows one by one changes neither it nor the
	 * select/deselect menu label.
	 */
	boolean serviceBound = false, allSelected = false, isPlaying = false,
			playingUri = false;
	MainService service;
	SongAdapter2 adapter;
	Intent serviceIntent, playerIntent;
	Bitmap albumBitmap;
	LinearLayout rootLayout;
	long currentSongId = -1;
	Uri currentUri;
	boolean keepScreenOn = false;
	SharedPreferences settings;
	SharedPreferences.Editor prefsEditor;

	/**
	 * The service reference exists only after this callback runs, so the list is loaded here
	 * rather than in onCreate.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
				IBinder rawBinder) {
			try {
				MainService.LocalBinder binder = (MainService.LocalBinder) rawBinder;
				service = binder.getService();
			} catch (Exception e) {
			}

			try {
				listType = getIntent().getStringExtra("intentextra");
			} catch (Exception e) {
			}

			loadSongList();

			try {
				// Restores the caller's scroll position: tmp1 is the adapter position to show
				// first and tmp2 its pixel offset from the top, both 0 when the extras are absent.
				int firstVisiblePosition = getIntent().getIntExtra("tmp1", 0);
				int firstVisibleTop = getIntent().getIntExtra("tmp2", 0);
				listView.setSelectionFromTop(firstVisiblePosition, firstVisibleTop);
			} catch (Exception e) {
			}

			// Set only after the list is built, so the timer and buttons leave the service alone
			// until then.
			serviceBound = true;
		}

		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Linear scan. Comparing the long to the boxed Long unboxes it, so entries match by value, not
	 * by object identity. A null selectedIds before the first connection lands in the catch and
	 * yields false.
	 */
	public boolean isSelected(long id) {
		try {
			for (int i = 0; i < selectedIds.size(); i++) {
				if (id == selectedIds.get(i)) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * position is an index into service.getPlaylists(), as set as the menu item id by
	 * openPlaylistChooser, and it is turned into that playlist's own id here.
	 */
	public void addSelectedToPlaylist(int position) {
		try {
			service.addSongsToPlaylist(selectedIds, service.getPlaylists()
					.get(position).getId());
			finish();
		} catch (Exception e) {
		}
	}

	public void backClicked(View v) {
		try {
			finish();
		} catch (Exception e) {
		}
	}

	/**
	 * finish() only requests closing, so openPlayer can still start PlayerActivity from this
	 * activity afterwards.
	 */
	public void bottomClicked(View v) {
		try {
			finish();
			openPlayer();
		} catch (Exception e) {
		}
	}

	/**
	 * Called from onServiceConnected, so every reconnection after onStop rebuilds the list and
	 * clears all ticks. getSongs needs a bound service; if it throws, the catch skips both sorting
	 * steps.
	 */
	public void loadSongList() {

		try {
			selectedIds = new ArrayList<Long>();
		} catch (Exception e) {
		}

		try {
			songs = service.getSongs();

			// sort songs based on title
			Collections.sort(songs, new Comparator<Song>() {

				// Uppercasing makes the order ignore case, e.g. "apple" sorts before "Zebra".
				public int compare(Song a1, Song a2) {
					return a1.getTitle().toUpperCase()
							.compareTo(a2.getTitle().toUpperCase());
				}
			});

			// sort by other fields
			String sortOrder = "";
			try {
				sortOrder = service.getSortSongs();
			} catch (Exception e) {
			}

			// Collections.sort is stable, so this second sort keeps title order among equal keys:
			// two songs by artist "B" titled "Zoo" and "Air" end up Air then Zoo. An unknown or
			// empty sort order leaves the title order alone.
			if (sortOrder.equals("date")) {
				Collections.sort(songs, new Comparator<Song>() {

					public int compare(Song a1, Song a2) {
						// Newest first: a2 minus a1 puts the larger dateAdded ahead.
						return (int) (a2.getDateAdded() - a1.getDateAdded());
					}
				});

			} else if (sortOrder.equals("album")) {
				Collections.sort(songs, new Comparator<Song>() {

					public int compare(Song a1, Song a2) {
						return a1.getAlbum().toUpperCase()
								.compareTo(a2.getAlbum().toUpperCase());
					}
				});

			} else if (sortOrder.equals("artist")) {
				Collections.sort(songs, new Comparator<Song>() {

					public int compare(Song a1, Song a2) {
						return a1.getArtist().toUpperCase()
								.compareTo(a2.getArtist().toUpperCase());
					}
				});
			}
		} catch (Exception e) {
		}

		try {
			adapter = new SongAdapter2(this, songs);
			listView.setAdapter(adapter);
		} catch (Exception e) {
		}

		try {
			// Only these two list types get the long-press menu; other types rely on the overflow
			// button alone.
			if (listType.equals("Songs") || listType.equals("Favorites")) {
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> adapter,
							final View v, int position, long id) {
						try {
							final PopupMenu popup = new PopupMenu(
									MultiSelect.this, v);
							MenuInflater inflater = getMenuInflater();
							inflater.inflate(R.menu.popupmenu6,
									popup.getMenu());

							try {
								// Item 0 is relabelled to match allSelected, because the same
								// selectall id both selects and deselects.
								if (allSelected) {
									popup.getMenu()
											.getItem(0)
											.setTitle(
													getResources()
															.getString(
																	R.string.deselectall));
								} else {
									popup.getMenu()
											.getItem(0)
											.setTitle(
													getResources()
															.getString(
																	R.string.selectall));
								}

							} catch (Exception e) {
							}

							try {
								// Item 2 becomes "remove from favorites" in the Favorites list.
								if (listType.equals("Favorites")) {
									popup.getMenu()
											.getItem(2)
											.setTitle(
													getResources()
															.getString(
																	R.string.removefromfav));
								} else {
									popup.getMenu()
											.getItem(2)
											.setTitle(
													getResources()
															.getString(
																	R.string.addtofav));
								}
							} catch (Exception e) {
							}
							popup.show();
							// When menu item is selected
							popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								public boolean onMenuItemClick(MenuItem item) {

									try {
										if (item.getItemId() == R.id.selectall) {
											toggleSelectAll();
										} else if (item.getItemId() == R.id.playselected) {
											playSelected();
										} else if (item.getItemId() == R.id.addtofav) {
											// Same menu id, opposite action in the Favorites list:
											// each selected id is removed with its own service
											// call. The screen then closes, even when nothing was
											// ticked.
											if (listType.equals("Favorites")) {
												for (int i = 0; i < selectedIds.size(); i++) {
													service.removeFavourite(selectedIds.get(i));
												}
												finish();
											} else {
												addSelectedToFavorites();
											}
										} else if (item.getItemId() == R.id.addtoplaylist) {
											// The long-pressed row anchors the playlist chooser
											// popup.
											openPlaylistChooser(v);
										} else if (item.getItemId() == R.id.share) {
											shareSelected();
										} else if (item.getItemId() == R.id.delete) {
											confirmDeleteSelected();
										}
									} catch (Exception e) {
									}

									return false;
								}
							});

						} catch (Exception e) {
						}

						return false;
					}
				});
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Select-all clears first, then adds every loaded song id in list order, so an earlier partial
	 * selection is not duplicated. notifyDataSetChanged makes the adapter redraw the checkboxes.
	 */
	public void toggleSelectAll() {
		try {
			if (allSelected) {
				selectedIds.clear();
				adapter.notifyDataSetChanged();
				allSelected = false;
			} else {
				selectedIds.clear();
				for (int i = 0; i < songs.size(); i++) {
					selectedIds.add(songs.get(i).getId());
				}
				adapter.notifyDataSetChanged();
				allSelected = true;
			}

			// Header reads the selected label plus the count, e.g. twelve ticked songs give " :
			// 12" after the label.
			headerText.setText(getResources().getString(R.string.selected)
					+ " : " + Integer.toString(selectedIds.size()));
		} catch (Exception e) {
		}
	}

	/**
	 * Copies the selection into a long[] queue and turns off shuffle and repeat. It starts the
	 * first entry, hands the whole array to the service as the track list and marks the source
	 * "Custom", then closes and opens the player.
	 */
	public void playSelected() {
		try {
			if (selectedIds.size() > 0) {
				long[] trackIds = new long[selectedIds.size()];
				for (int i = 0; i < selectedIds.size(); i++) {
					trackIds[i] = selectedIds.get(i);
				}
				service.setShuffle(false);
				service.setRepeat(false);
				service.playSong(trackIds[0]);
				service.setTrackIds(trackIds);
				service.setCurrentSource("Custom");
				finish();
				openPlayer();

			} else {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.nosongselected),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
		}
	}

	public void addSelectedToFavorites() {
		try {
			if (selectedIds.size() > 0) {
				service.addFavourites(selectedIds);
				finish();
			} else {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.nosongselected),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
		}
	}

	public void shareSelected() {
		try {
			if (selectedIds.size() > 0) {
				long currentId;
				ArrayList<Uri> uriarray = new ArrayList<Uri>();

				for (int i = 0; i < selectedIds.size(); i++) {
					currentId = selectedIds.get(i);
					Uri uri = ContentUris.withAppendedId(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							currentId);
					uriarray.add(uri);
				}

				Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
				share.setType("audio/*");
				share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriarray);
				startActivity(Intent.createChooser(share, getResources()
						.getString(R.string.sharesongs)));

				finish();

			} else {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.nosongselected),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Toggles a row's tick only when listType is "Songs"; for other list types only the header is
	 * rewritten. The row's tag carries the song id, and the checkbox is set directly on the row
	 * view, in step with selectedIds.
	 */
	public void multiselect(View v) {
		try {
			if (listType.equals("Songs")) {

				if (isSelected(((SongViewHolder) v.getTag()).itemId)) {
					// Long.valueOf forces the remove(Object) overload; passing the primitive id
					// would call remove(int index) and drop the wrong entry or throw.
					selectedIds
							.remove(Long.valueOf(((SongViewHolder) v.getTag()).itemId));
					CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
					cb.setChecked(false);
				} else {
					selectedIds.add(Long.valueOf(((SongViewHolder) v.getTag()).itemId));
					CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox);
					cb.setChecked(true);
				}
			}

			headerText.setText(getResources().getString(R.string.selected)
					+ " : " + Integer.toString(selectedIds.size()));
		} catch (Exception e) {
		}
	}

	/**
	 * Deletion happens only from the dialog's OK button, and only if the service is still bound at
	 * that moment.
	 */
	public void confirmDeleteSelected() {
		try {
			if (selectedIds.size() > 0) {
				AlertDialog.Builder alertDialogBuilder;
				alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle(getResources().getString(
						R.string.deletesongs));
				alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (serviceBound) {
									deleteSelected();
								}
								dialog.cancel();
							}
						});
				alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				alertDialogBuilder.show();

			} else {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.nosongselected),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
		}
	}

	public void deleteSelected() {
		try {
			service.deleteSongs(selectedIds);
			finish();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_select);

		try {
			// Starting value for the timer's comparison. A service URI equal to this same string
			// later selects the getCurrentAlbumId art lookup.
			currentUri = Uri.parse("one://one");
		} catch (Exception e) {
		}

		rootLayout = (LinearLayout) findViewById(R.id.root);
		listView = (ListView) findViewById(R.id.list);

		try {
			// Reads keepscreenon from the "mysettings" preferences. FLAG_KEEP_SCREEN_ON holds only
			// while this window is shown.
			settings = getApplicationContext().getSharedPreferences(
					"mysettings", Context.MODE_PRIVATE);
			prefsEditor = settings.edit();
			keepScreenOn = settings.getBoolean("keepscreenon", false);
		} catch (Exception e) {
		}

		try {
			if (keepScreenOn) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		} catch (Exception e) {
		}

		albumArtView = (ImageView) findViewById(R.id.albumart);
		headerText = (TextView) findViewById(R.id.headertxt);
		songNameText = (TextView) findViewById(R.id.songname);
		artistNameText = (TextView) findViewById(R.id.artistname);

		// Starts at zero because no selection exists until the service connects.
		headerText.setText(getResources().getString(R.string.selected) + " : "
				+ 0);

		prevButton = (ImageView) findViewById(R.id.prev);
		playPauseButton = (ImageView) findViewById(R.id.playpause);
		nextButton = (ImageView) findViewById(R.id.next);

		prevButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (serviceBound) {
						service.playPrevious();
					}
				} catch (Exception e) {
				}
			}
		});

		playPauseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (serviceBound) {
						// The icon and isPlaying flip at once. The timer then rereads
						// service.isPlaying() and corrects both within about 100 ms if the service
						// disagrees. Resuming replays the service's current song id.
						if (isPlaying) {
							isPlaying = false;
							playPauseButton
									.setImageResource(R.drawable.playselector);
							service.pausePlayback();
						} else {
							isPlaying = true;
							playPauseButton
									.setImageResource(R.drawable.pauseselector);
							service.playSong(service.getCurrentSongId());
						}
					}

				} catch (Exception e) {
				}
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (serviceBound) {
						service.playNext();
					}
				} catch (Exception e) {
				}
			}
		});

		// Shows the same popupmenu6 actions as the long-press menu, but here the favorites item
		// always adds and item 2 keeps its inflated title.
		dotsButton = (ImageView) findViewById(R.id.dots);
		dotsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				try {
					final PopupMenu popup = new PopupMenu(MultiSelect.this, v);
					MenuInflater inflater = getMenuInflater();
					inflater.inflate(R.menu.popupmenu6, popup.getMenu());

					try {
						if (allSelected) {
							popup.getMenu()
									.getItem(0)
									.setTitle(
											getResources().getString(
													R.string.deselectall));
						} else {
							popup.getMenu()
									.getItem(0)
									.setTitle(
											getResources().getString(
													R.string.selectall));
						}

					} catch (Exception e) {
					}

					popup.show();
					// When menu item is selected
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {

							try {
								if (item.getItemId() == R.id.selectall) {
									toggleSelectAll();
								} else if (item.getItemId() == R.id.playselected) {
									playSelected();
								} else if (item.getItemId() == R.id.addtofav) {
									addSelectedToFavorites();
								} else if (item.getItemId() == R.id.addtoplaylist) {
									openPlaylistChooser(v);
								} else if (item.getItemId() == R.id.share) {
									shareSelected();
								} else if (item.getItemId() == R.id.delete) {
									confirmDeleteSelected();
								}
							} catch (Exception e) {
							}
							return false;
						}
					});

				} catch (Exception e) {
				}
			}
		});

		timer = new Timer();
		// The Handler is created on the main thread, so posting to it from the Timer's background
		// thread moves each tick's view updates onto the UI thread, where views may be touched.
		handler = new Handler();
		updateTask = new TimerTask() {
			public void run() {
				handler.post(new Runnable() {

					public void run() {
						if (serviceBound) {

							try {
								// The icon is swapped only on a change, so a steady state costs
								// one comparison per tick.
								if (isPlaying != service.isPlaying()) {
									isPlaying = service.isPlaying();
									if (isPlaying) {
										playPauseButton
												.setImageResource(R.drawable.pauseselector);
									} else {
										playPauseButton
												.setImageResource(R.drawable.playselector);
									}
								}
							} catch (Exception e) {
							}

							try {
								// Text and art are reloaded only when the song id or the URI
								// string differs from the pair last drawn.
								if (currentSongId != service.getCurrentSongId()
										|| !currentUri
												.toString()
												.equals(service.getCurrentUri()
														.toString())) {
									currentSongId = service.getCurrentSongId();
									currentUri = service.getCurrentUri();
									playingUri = service.isPlayingUri();

									songNameText.setText(service.getTitle());
									artistNameText.setText(service.getArtist());

									// There are three art sources. A content URI reads MediaStore
									// album art for getAlbumId, and a file URI reads the picture
									// embedded in the file. Any other scheme shows the default
									// image, and the starting URI string uses getCurrentAlbumId
									// instead.
									if (!currentUri
											.toString()
											.equals("one://one")) {
										if (currentUri.getScheme().equals(
												"content")) {
											Uri uri = Uri
													.parse("content://media/external/audio/albumart");
											ContentResolver res = getContentResolver();
											BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
											// inSampleSize 2 decodes at half width and half
											// height, e.g. a 600x600 cover becomes 300x300, a
											// quarter of the pixels.
											sBitmapOptions.inSampleSize = 2;
											Uri albumArtUri = ContentUris
													.withAppendedId(uri,
															service.getAlbumId());
											try {
												InputStream in = res
														.openInputStream(albumArtUri);
												albumBitmap = BitmapFactory
														.decodeStream(
																in,
																null,
																sBitmapOptions);
												in.close();
											} catch (Exception e) {
												albumBitmap = null;
											}
											// A failed open or decode leaves albumBitmap null,
											// which falls back to the albumart2 drawable.
											if (albumBitmap == null) {
												albumArtView
														.setImageDrawable(getResources()
																.getDrawable(
																		R.drawable.albumart2));
											} else {
												albumArtView
														.setImageBitmap(albumBitmap);
											}

										} else if (currentUri.getScheme()
												.equals("file")) {
											BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
											sBitmapOptions.inSampleSize = 2;
											MediaMetadataRetriever mmr = new MediaMetadataRetriever();
											try {
												mmr.setDataSource(currentUri
														.getPath());
											} catch (Exception e) {
											}
											byte[] rawArt;
											// With no embedded picture rawArt is null, so reading
											// its length throws inside the next try and
											// albumBitmap becomes null.
											rawArt = mmr.getEmbeddedPicture();
											try {
												mmr.release();
												albumBitmap = BitmapFactory
														.decodeByteArray(
																rawArt,
																0,
																rawArt.length,
																sBitmapOptions);
											} catch (Exception e) {
												albumBitmap = null;
											}
											if (albumBitmap == null) {
												albumArtView
														.setImageDrawable(getResources()
																.getDrawable(
																		R.drawable.albumart2));
											} else {
												albumArtView
														.setImageBitmap(albumBitmap);
											}
										} else {
											albumArtView
													.setImageDrawable(getResources()
															.getDrawable(
																	R.drawable.albumart2));
										}
									} else {
										Uri albumuri = Uri
												.parse("content://media/external/audio/albumart");
										ContentResolver res = getContentResolver();
										BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
										sBitmapOptions.inSampleSize = 2;
										Uri uri = ContentUris
												.withAppendedId(
														albumuri,
														service.getCurrentAlbumId());

										try {
											InputStream in = res
													.openInputStream(uri);
											albumBitmap = BitmapFactory
													.decodeStream(in, null,
															sBitmapOptions);
											in.close();
										} catch (Exception e) {
											albumBitmap = null;
										}
										if (albumBitmap == null) {
											albumArtView.setImageDrawable(getResources()
													.getDrawable(R.drawable.albumart2));
										} else {
											albumArtView.setImageBitmap(albumBitmap);
										}

									}

								}
							} catch (Exception e) {

							}

						}
					}
				});
			}
		};
		// The first tick runs at once, then every 100 ms until onDestroy cancels the timer.
		timer.schedule(updateTask, 0, 100);

	}

	public void onDestroy() {
		try {
			// Stops further ticks, so no more view updates are scheduled once the activity is
			// being destroyed.
			timer.cancel();
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Created in onCreate and cancelled in onDestroy.
	 */
	Timer timer;
	TimerTask updateTask;
	Handler handler;

	@Override
	public void onPause() {
		super.onPause();
		try {
			// Zero enter and exit animations make leaving this screen switch instantly.
			overridePendingTransition(0, 0);
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// startService keeps the service running past this binding, and bindService is skipped
			// when a connection is already live.
			serviceIntent = new Intent(this, MainService.class);
			startService(serviceIntent);
			if (!serviceBound) {
				bindService(serviceIntent, serviceConnection,
						Context.BIND_AUTO_CREATE);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onStop() {
		try {
			// Pairs with the bind in onStart. serviceBound is cleared here because
			// onServiceDisconnected is not called for a normal unbind.
			unbindService(serviceConnection);
			serviceBound = false;
		} catch (Exception e) {
		}

		super.onStop();
	}

	/**
	 * popupmenu7 supplies the make-playlist item. One item per existing playlist is appended with
	 * its list index as item id and index+1 as order, e.g. playlists Rock and Jazz get ids 0 and
	 * 1, and choosing Jazz passes 1 to addSelectedToPlaylist.
	 */
	public void openPlaylistChooser(View v) {
		try {
			if (selectedIds.size() > 0) {
				final PopupMenu popup = new PopupMenu(MultiSelect.this, v);
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.popupmenu7, popup.getMenu());

				try {
					if (serviceBound) {
						for (int i = 0; i < service.getPlaylists().size(); i++) {
							popup.getMenu()
									.add(1,
											i,
											i + 1,
											getResources().getString(
													R.string.addto)
													+ " "
													+ service.getPlaylists()
															.get(i).getName());
						}
					}
				} catch (Exception e) {
				}

				popup.show();
				// When menu item is selected
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {

						try {
							if (item.getItemId() == R.id.makeplaylist) {
								showCreatePlaylistDialog();
							} else {
								addSelectedToPlaylist(item.getItemId());
							}
						} catch (Exception e) {
						}

						return false;
					}
				});
			} else {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.nosongselected),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Only creates a playlist from the typed name. A blank name is ignored, and the selected songs
	 * are not added by this dialog.
	 */
	public void showCreatePlaylistDialog() {
		try {
			AlertDialog.Builder alertDialogBuilder;
			alertDialogBuilder = new AlertDialog.Builder(this);
			final EditText input = new EditText(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			input.setLayoutParams(lp);
			alertDialogBuilder.setTitle(getResources().getString(
					R.string.createplaylist));
			alertDialogBuilder.setView(input);
			alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							String pname = input.getText().toString();
							if (serviceBound && ! pname.equals("")) {
								service.createPlaylist(pname);
							}
							dialog.cancel();
						}
					});
			alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			alertDialogBuilder.show();
		} catch (Exception e) {

		}
	}

	/**
	 * FLAG_ACTIVITY_NO_ANIMATION suppresses the transition into PlayerActivity.
	 */
	public void openPlayer() {
		try {
			playerIntent = new Intent(getApplicationContext(),
					PlayerActivity.class);
			try {
				playerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			} catch (Exception e) {
			}
			startActivity(playerIntent);
		} catch (Exception e) {
		}
	}

}
