/*
 * Shows the now-playing screen for a music service and keeps it in step with that service. onStart
 * starts and binds MainService. onServiceConnected fills in the seek bar and both times once, then
 * sets bound; onStop unbinds and clears it. A TimerTask fires every 100 ms and posts a Runnable
 * through a Handler; while bound it pulls play state, track, art, position, repeat, shuffle and
 * equalizer state from the service. The local flags are therefore mirrors the service corrects,
 * not the source of truth. The popup menus lead to album, artist, folder, favourite and playlist
 * actions, which read the current song through the service.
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
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import power.amp.musicplayer.audioplayer.R;

public class PlayerActivity extends AppCompatActivity {
	/**
	 * Assigned in onServiceConnected. Until then any call on it throws, and the surrounding catch
	 * block swallows the exception.
	 */
	MainService mainService;
	/**
	 * Shared by every navigation method, each of which overwrites it before calling startActivity.
	 */
	Intent serviceIntent, intent;
	/**
	 * True from the end of onServiceConnected until onStop or onServiceDisconnected. The play,
	 * skip, repeat and shuffle handlers and the timer tick do nothing while it is false.
	 */
	boolean bound = false;
	/**
	 * Local copies of service state. The tick compares each one with the service and changes a
	 * button icon only when the two differ.
	 */
	boolean playing = false, repeat = false, shuffle = false, equalizerEnabled = false, playingUri = false;
	Uri currentUri;
	/**
	 * Starts at -1 so the first tick that reports a real song id refreshes the title, artist,
	 * album and art.
	 */
	long currentSongId = -1;
	/**
	 * The last source and album read from the service; the tick compares against them.
	 */
	String queueName = "", albumName = "";
	Timer timer;
	Handler handler;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		try{
			// Sets the marker URI as the starting value. Later code compares currentUri strings
			// against it: on the marker, art comes from getCurrentAlbumId(); on any other URI, the
			// art source depends on the URI scheme and the popup menu is trimmed.
			currentUri = Uri.parse("one://one");
		}catch(Exception e){}
        rootLayout = (LinearLayout) findViewById(R.id.root);
		adViewContainer = (LinearLayout) findViewById(R.id.adViewContainer);
		try{
			// Settings are read from the private "mysettings" preferences, and "keepscreenon"
			// defaults to false.
			preferences = getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
			editor = preferences.edit();
			keepScreenOn = preferences.getBoolean("keepscreenon",false);
		} catch(Exception e){}
		// The flag lasts only while this window is showing, so the screen stays on just on the
		// player.
		try{if(keepScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}catch(Exception e){}
		prevButton = (ImageView) findViewById(R.id.prev); playPauseButton = (ImageView) findViewById(R.id.playpause); nextButton = (ImageView) findViewById(R.id.next);
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					if(bound) mainService.playPrevious();
				}catch(Exception e){}
			}
		});
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					if(bound){
						// The local flag and icon flip at once so the button responds without
						// waiting for a tick. If the service disagrees, the next tick switches
						// them back.
						if(playing){
							playing = false;
							playPauseButton.setImageResource(R.drawable.playselector);
							mainService.pausePlayback();
						} else{
							playing = true;
							playPauseButton.setImageResource(R.drawable.pauseselector);
							// Resuming goes through playSong with the service's own current song
							// id.
							mainService.playSong(mainService.getCurrentSongId());
						}
					}
				}catch(Exception e){}
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					if(bound) mainService.playNext();
				}catch(Exception e){}
			}
		});
		repeatButton = (ImageView) findViewById(R.id.repeat); shuffleButton = (ImageView) findViewById(R.id.shuffle); eqButton = (ImageView) findViewById(R.id.eq);
		repeatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					if(bound){
						// Same pattern as play/pause: flip the flag and icon locally, then tell
						// the service. The tick later reconciles against isRepeat().
						if(repeat){
							repeat = false;
							repeatButton.setImageResource(R.drawable.repeatselector);
							mainService.setRepeat(false);
						} else{
							repeat = true;
							repeatButton.setImageResource(R.drawable.repeatselector2);
							mainService.setRepeat(true);
						}
					}
				}catch(Exception e){}
			}
		});
		shuffleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					if(bound){
						// Mirrors the repeat toggle, using isShuffle() for reconciliation.
						if(shuffle){
							shuffle = false;
							shuffleButton.setImageResource(R.drawable.shuffleselector);
							mainService.setShuffle(false);
						} else{
							shuffle = true;
							shuffleButton.setImageResource(R.drawable.shuffleselector2);
							mainService.setShuffle(true);
						}
					}
				}catch(Exception e){}
			}
		});
		eqButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// A value of 2 from getEqToUse() opens the system audio effect panel, and any
					// other value opens the in-app Equalizer activity. This handler does not check
					// bound; before connection the call throws, the exception is caught, and
					// nothing opens.
					if(mainService.getEqToUse() == 2){
						intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
						try{
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						} catch(Exception e){}
						// resolveActivity returns null when no installed app handles the action,
						// so a toast is shown instead of calling startActivity.
						if(intent.resolveActivity(getPackageManager()) != null){
							startActivity(intent);
						} else{
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.eqnotfound), Toast.LENGTH_SHORT).show();
						}
					} else{
						intent = new Intent(getApplicationContext(), Equalizer.class);
						try{
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						} catch(Exception e){}
						startActivity(intent);
					}
				}catch(Exception e){}
			}
		});
		dotsButton = (ImageView) findViewById(R.id.dots);
		dotsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try{
					final View dots = view;
					PopupMenu popup = new PopupMenu(PlayerActivity.this, dots);
					getMenuInflater().inflate(R.menu.popupmenu13, popup.getMenu());
					try{
						// For any URI other than the marker, the album, artist, favourite and
						// playlist entries are removed, and the remaining entries such as the
						// folder one stay.
						if(!currentUri.toString().equals("one://one")){
							popup.getMenu().removeItem(R.id.gotoalbum);
							popup.getMenu().removeItem(R.id.gotoartist);
							popup.getMenu().removeItem(R.id.addtofav);
							popup.getMenu().removeItem(R.id.addtoplaylist);
						}
					} catch(Exception e){}
					popup.show();
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							try{
								// Album, artist and folder start another screen and then finish
								// this one, while favourite and playlist keep the player open.
								// Returning false leaves the click unconsumed.
								if(item.getItemId() == R.id.gotoalbum){
									openAlbum();
									finish();
								} else if(item.getItemId() == R.id.gotoartist){
									openArtist();
									finish();
								} else if(item.getItemId() == R.id.gotofolder){
									openFolder();
									finish();
								} else if(item.getItemId() == R.id.addtofav){
									addToFavorites();
								} else if(item.getItemId() == R.id.addtoplaylist){
									// The dots button is reused as the anchor, so the playlist
									// menu opens at the same spot.
									showAddToPlaylistMenu(currentSongId, dots);
								}
							}catch(Exception e){}
							return false;
						}
					});
				}catch(Exception e){}
			}
		});
		artistNameText = (TextView) findViewById(R.id.artistname);
		songNameText = (TextView) findViewById(R.id.songname);
		albumNameText = (TextView) findViewById(R.id.albumname);
		albumArtView = (ImageView) findViewById(R.id.albumart);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
        elapsedTimeText = (TextView) findViewById(R.id.elapsedtime); totalTimeText = (TextView) findViewById(R.id.totaltime);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				try{
					// Only user drags seek. The tick's own setProgress calls arrive with fromUser
					// false, so they never feed back into a seek.
					if(bound && fromUser && playing){
						// Progress is a percentage, so the target is progress × duration / 100.
						// For example, 25 on a 240000 ms track seeks to 60000 ms. The long duration
						// keeps the product inside range for tracks longer than about 5.9 hours,
						// where 100 × ms would overflow an int.
						mainService.seekTo((int)((progress * mainService.getDuration())/100));
					} else if(bound && fromUser && !playing){
						// While paused the tick skips the elapsed-time label, so this branch
						// formats it itself. For example, progress 50 on a 130000 ms track gives
						// targetSeconds 130*50/100 = 65, which becomes minutes 1 and seconds 5,
						// shown as "1:05".
						mainService.seekTo((int)((progress * mainService.getDuration())/100));
						long targetSeconds = (mainService.getDuration()/1000)*progress/100;
						long seconds = targetSeconds % 60;
						String second, text;
						long minutes = targetSeconds / 60;
						String minute = Long.toString(minutes);
						if(seconds < 10){
							second = "0" + Long.toString(seconds);
							text = minute+":"+second;
						} else{
							second = Long.toString(seconds);
							text = minute+":"+second;
						}
						elapsedTimeText.setText(text);
					}
				}catch(Exception e){}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
        });
		// Timer runs its tasks on its own background thread. The Handler made here is tied to the
		// main thread, so each tick's body is posted there, where views may be changed.
		timer = new java.util.Timer();
		handler = new Handler();
		// Refreshes the player UI from the service every 100 ms
		timerTask = new TimerTask(){
			public void run() {
				handler.post(new Runnable(){
					public void run() {
						if(bound){
							long seconds, minutes;
							int progress;
							String second, text;
							try{
								// Keeps the play/pause icon right when playback stops or starts
								// without a click here, for example at the end of a queue.
								if(playing != mainService.isPlaying()){
									playing = mainService.isPlaying();
									if(playing){
										playPauseButton.setImageResource(R.drawable.pauseselector);
									} else{
										playPauseButton.setImageResource(R.drawable.playselector);
									}
								}
							}catch(Exception e){}
							try{
								// Records the current source and album name whenever the source,
								// URI or album changes.
								if(!queueName.equals(mainService.getCurrentSource()) || !currentUri.toString().equals(mainService.getCurrentUri().toString()) || !albumName.equals(mainService.getAlbum())){
									queueName = mainService.getCurrentSource();
									albumName = mainService.getAlbum();
									if(mainService.getCurrentUri().toString().equals("one://one")){
										if(queueName.endsWith(" (Folder)")){
											new File(queueName.substring(0, queueName.length() - 9)).getName();
										} else{
											queueName.equals("Albums");
										}
									}
								}
							}catch(Exception e){}
							try{
								// Text and art reload only when the song id or URI changes, so the
								// bitmap decode does not run every 100 ms.
								if(currentSongId != mainService.getCurrentSongId() || !currentUri.toString().equals(mainService.getCurrentUri().toString())){
									currentSongId = mainService.getCurrentSongId();
									currentUri = mainService.getCurrentUri();
									playingUri = mainService.isPlayingUri();
									artistNameText.setText(mainService.getArtist());
									songNameText.setText(mainService.getTitle());
									albumNameText.setText(mainService.getAlbum());
									// There are four cases. A content URI reads media store album
									// art by getAlbumId(), and a file URI reads the embedded
									// picture. Any other scheme shows the default art, and the
									// marker URI reads media store art by getCurrentAlbumId().
									if(!currentUri.toString().equals("one://one")){
										if(currentUri.getScheme().equals("content")){
											Uri mArtUri = Uri.parse("content://media/external/audio/albumart");
											ContentResolver mResolver = getContentResolver();
											BitmapFactory.Options bfo = new BitmapFactory.Options();
											// A sample size of 1 decodes the art at full
											// resolution.
											bfo.inSampleSize = 1;
											// Songs with a content uri take their album id from
											// getAlbumId(), not getCurrentAlbumId().
											Uri uri = ContentUris.withAppendedId(mArtUri, mainService.getAlbumId());
											try{
												// When the media store has no art for that album,
												// openInputStream throws. albumArt then stays null
												// and the default drawable is shown.
												InputStream in = mResolver.openInputStream(uri);
												albumArt = BitmapFactory.decodeStream(in, null, bfo);
												in.close();
											} catch(Exception e){
												albumArt = null;
											}
											if(albumArt == null){albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart1));}else{albumArtView.setImageBitmap(addWhiteBackground(albumArt));}
										} else if(currentUri.getScheme().equals("file")){
											BitmapFactory.Options bfo = new BitmapFactory.Options();
											bfo.inSampleSize = 1;
											MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
											try{
												mediaMetadataRetriever.setDataSource(currentUri.getPath());
											} catch(Exception e){}
											// getEmbeddedPicture returns null when the file has no
											// picture. artBytes.length then throws inside the next
											// try, so albumArt becomes null and the default art is
											// used.
											byte[] artBytes = mediaMetadataRetriever.getEmbeddedPicture();
											try{
												mediaMetadataRetriever.release();
												albumArt = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length, bfo);
											} catch(Exception e){
												albumArt = null;
											}
											if(albumArt == null){albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart1));}else{albumArtView.setImageBitmap(addWhiteBackground(albumArt));}
										} else{albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart1));}
									} else{Uri mArtUri = Uri.parse("content://media/external/audio/albumart");
										ContentResolver mResolver = getContentResolver();
										BitmapFactory.Options bfo = new BitmapFactory.Options();
										bfo.inSampleSize = 1;
										Uri uri = ContentUris.withAppendedId(mArtUri, mainService.getCurrentAlbumId());
										try{
											InputStream in = mResolver.openInputStream(uri);
											albumArt = BitmapFactory.decodeStream(in, null, bfo);
											in.close();
										} catch(Exception e){
											albumArt = null;
										}
										if(albumArt == null){albumArtView.setImageDrawable(getResources().getDrawable(R.drawable.albumart1));}else{albumArtView.setImageBitmap(addWhiteBackground(albumArt));}
									}
								}
							}catch(Exception e){}
							try{
								// Position, bar and both times refresh only while playing; when
								// paused, the seek listener keeps the elapsed label current
								// instead.
								if(playing){
									if(mainService.getDuration() != 0){
										// For example, 90000 ms into a 180000 ms track gives 50.
										// The zero check prevents division by zero, and the clamp
										// keeps the bar within 0..100 if the position overshoots.
										progress = (int)((100 * (long) mainService.getPlaybackPosition())/mainService.getDuration());
										if(progress >= 0){
											if(progress > 100){progress = 100;}
										} else{progress = 0;}
										seekBar.setProgress(progress);
									}
									seconds = mainService.getPlaybackPosition()/1000;
									minutes = seconds / 60;
									second = Long.toString(seconds % 60);
									// The ":0" form is built first and replaced when the seconds
									// are two digits. For example, 125 s gives "2:05" and 754 s
									// gives "12:34".
									text = Long.toString(minutes)+":0"+second;
									if(seconds % 60 >= 10){
										text = Long.toString(minutes)+":"+second;
									}
									elapsedTimeText.setText(text);
									// The total time uses the same minutes:seconds format, from
									// the duration instead of the position.
									seconds = mainService.getDuration()/1000;
									minutes = seconds / 60;
									second = Long.toString(seconds % 60);
									text = Long.toString(minutes)+":0"+second;
									if(seconds % 60 >= 10){
										text = Long.toString(minutes)+":"+second;
									}
									totalTimeText.setText(text);
								}
							}catch(Exception e){}
							try{
								// Whenever the service's repeat, shuffle or equalizer state
								// changes, the matching icon follows within one tick.
								if(repeat != mainService.isRepeat()){
									repeat = mainService.isRepeat();
									if(repeat){
										repeatButton.setImageResource(R.drawable.repeatselector2);
									} else{
										repeatButton.setImageResource(R.drawable.repeatselector);
									}
								}
							}catch(Exception e){}
							try{
								if(shuffle != mainService.isShuffle()){
									shuffle = mainService.isShuffle();
									if(shuffle){
										shuffleButton.setImageResource(R.drawable.shuffleselector2);
									} else{
										shuffleButton.setImageResource(R.drawable.shuffleselector);
									}
								}
							}catch(Exception e){}
							try{
								if(equalizerEnabled != mainService.isEqEnabled()){
									equalizerEnabled = mainService.isEqEnabled();
									if(equalizerEnabled){
										eqButton.setImageResource(R.drawable.eqselector2);
									} else{
										eqButton.setImageResource(R.drawable.eqselector);
									}
								}
							}catch(Exception e){}
						}
					}
				});
			}
		};
		// Starts at once and repeats every 100 ms until onDestroy cancels the timer.
		timer.schedule(timerTask, 0, 100);
	}
	@Override
	public void onDestroy(){
		try{
			timer.cancel();
		}catch(Exception e){}
		super.onDestroy();
	}
	/**
	 * Takes a View, the signature a layout onClick attribute needs. It opens the search screen and
	 * closes the player.
	 */
	public void onSearchClicked(View v){
		try{
			intent = new Intent(getApplicationContext(), SearchActivity.class);
			try{
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			} catch(Exception e){}
			startActivity(intent);
			finish();
		}catch(Exception e){}
	}
	@Override
	public void onPause(){
		super.onPause();
		try{
			// Passing 0, 0 disables the exit transition, to match the NO_ANIMATION flag used on
			// every launch from here.
			overridePendingTransition(0, 0);
		}catch(Exception e){}
	}
	@Override
	public void onResume(){
		super.onResume();
	}
	private ServiceConnection serviceConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service){
			try{
				// The cast to LocalBinder only works when the service runs in this process and
				// returns that binder type.
				MainService.LocalBinder binder = (MainService.LocalBinder) service;
				mainService = binder.getService();
			} catch(Exception e){}
			try{
				long minutes;
				int progress;
				String second, text;
				// The first fill runs even when paused, because the tick updates position only
				// while playing. bound is set after it, so ticks wait until mainService is
				// assigned.
				long elapsedSeconds = mainService.getPlaybackPosition() / 1000;
				long totalSeconds = mainService.getDuration()/1000;
				if(mainService.getDuration() != 0){
					progress = (int)((100*(long) mainService.getPlaybackPosition())/mainService.getDuration());
					if(progress >= 0){
						if(progress > 100){progress = 100;}
					} else{progress = 0;}
					seekBar.setProgress(progress);
				} else{seekBar.setProgress(0);}
				minutes = elapsedSeconds / 60;
				second = Long.toString(elapsedSeconds % 60);
				text = Long.toString(minutes)+":0"+second;
				if(elapsedSeconds % 60 >= 10){
					text = Long.toString(minutes)+":"+second;
				}
				elapsedTimeText.setText(text);
				minutes = totalSeconds / 60;
				second = Long.toString(totalSeconds % 60);
				text = Long.toString(minutes)+":0"+second;
				if(totalSeconds % 60 >= 10){
					text = Long.toString(minutes)+":"+second;
				}
				totalTimeText.setText(text);
			}catch(Exception e){}
			bound = true;
		}
		@Override
		public void onServiceDisconnected(ComponentName name){
			// Android calls this only when the service connection is lost, not on unbind, which is
			// why onStop clears bound itself.
			bound = false;
		}
	};
	// Draws the bitmap over a white background
	public Bitmap addWhiteBackground(Bitmap bitmap) {
		try{
			int w = bitmap.getWidth(), h = bitmap.getHeight();
			Bitmap.Config config = bitmap.getConfig();
			// Makes a copy of the same size and config, fills it white, and draws the source at
			// the origin so transparent pixels show white. If any step throws, the original bitmap
			// is returned instead.
			Bitmap result = Bitmap.createBitmap(w + 0, h + 0, config);
			Canvas canvas = new Canvas(result);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(bitmap, 0, 0, null);
			return result;
		} catch(Exception e){}
		return bitmap;
	}
	@Override
	public void onStart(){
		super.onStart();
		try{
			serviceIntent = new Intent(this, MainService.class);
			// Starting the service before binding keeps it running after onStop unbinds, because a
			// started service outlives its bindings. Binding happens only when not already bound.
			startService(serviceIntent);
			if(!bound) bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}catch(Exception e){}
	}
	@Override
	public void onStop(){
		try{
			// unbindService throws when nothing is bound, and the catch absorbs that. Clearing
			// bound makes the tick idle while the screen is stopped.
			unbindService(serviceConnection);
			bound = false;
		}catch(Exception e){}
		super.onStop();
	}
	TimerTask timerTask;
	Bitmap albumArt;
	ImageView prevButton, playPauseButton, nextButton, repeatButton, shuffleButton, eqButton, albumArtView;
	TextView elapsedTimeText, totalTimeText;
	SeekBar seekBar;
	TextView songNameText, artistNameText, albumNameText;
	ImageView dotsButton;
	LinearLayout rootLayout, adViewContainer;
	android.content.SharedPreferences preferences;
	android.content.SharedPreferences.Editor editor;
	/**
	 * Read once in onCreate; later changes to the setting apply the next time this screen is
	 * created.
	 */
	boolean keepScreenOn = false;
	public void openAlbum(){
		try{
			intent = new Intent(getApplicationContext(), AlbumSongs.class);
			try{
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			} catch(Exception e){}
			intent.putExtra("albumid", mainService.getCurrentAlbumId());
			startActivity(intent);
		} catch(Exception e){}
	}
	public void openArtist(){
		try{
			intent = new Intent(getApplicationContext(), Albums.class);
			try{
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			} catch(Exception e){}
			intent.putExtra("artistname", mainService.getArtist());
			startActivity(intent);
		} catch(Exception e){}
	}
	public void openFolder(){
		try{
			String path, folderpath;
			// For a file URI the path comes straight from the URI. For other URIs and for the
			// marker, it comes from the service's song record for currentSongId.
			if(!currentUri.toString().equals("one://one")){if(currentUri.getScheme().equals("file")){path = currentUri.getPath();} else{path = mainService.getSong(currentSongId).getPath();}} else{path = mainService.getSong(currentSongId).getPath();}
			// The parent directory of the song file is passed on as "folderpath".
			folderpath = new File(path).getParent();
			intent = new Intent(getApplicationContext(), FolderSongs.class);
			try{
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			} catch(Exception e){}
			intent.putExtra("folderpath", folderpath);
			startActivity(intent);
		} catch(Exception e){}
	}
	public void addToFavorites(){
		try{
			if(bound){
				// Uses the currentSongId the tick last cached, not a fresh read from the service.
				mainService.addFavourite(currentSongId);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.addedtofav), Toast.LENGTH_SHORT).show();
			}
		} catch(Exception e){}
	}
	public void showCreatePlaylistDialog(){
		try{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PlayerActivity.this);
			final EditText input = new EditText(PlayerActivity.this);
	        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	        alertDialogBuilder.setTitle(getResources().getString(R.string.createplaylist));
	        alertDialogBuilder.setView(input);
	        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
					String playlistName = input.getText().toString();
					if(bound)
						if(!playlistName.equals("")) mainService.createPlaylist(playlistName);
					dialog.cancel();
	            }
	        });
	        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.cancel();
	            }
	        });
	        alertDialogBuilder.show();
		} catch(Exception e){}
	}
	public void showAddToPlaylistMenu(long songId, View v){
		try{
			PopupMenu popup = new PopupMenu(PlayerActivity.this, v);
			getMenuInflater().inflate(R.menu.popupmenu7, popup.getMenu());
			try{
				if(bound){
					// Each playlist is added in group 1 with its list index as item id and index+1
					// as order. The click handler treats every id other than makeplaylist as such
					// an index.
					for(int i = 0; i < mainService.getPlaylists().size(); i++){
						popup.getMenu().add(1, i, i + 1, getResources().getString(R.string.addto)+" "+mainService.getPlaylists().get(i).getName());
					}
				}
			} catch(Exception e){}
			popup.show();
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					try{
						if(item.getItemId() == R.id.makeplaylist){
							showCreatePlaylistDialog();
						} else{
							addToPlaylist(songId, item.getItemId());
						}
					}catch(Exception e){}
					return false;
				}
			});
		} catch(Exception e){}
	}
	/**
	 * playlistIndex is the position in getPlaylists(), not a playlist id. The id is read from that entry.
	 */
	public void addToPlaylist(long songId, int playlistIndex){
		try{
			if(bound){
				// An index outside getPlaylists() throws, the exception is caught, and no toast
				// appears.
				mainService.addSongToPlaylist(songId, mainService.getPlaylists().get(playlistIndex).getId());
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.addedtoplaylist), Toast.LENGTH_SHORT).show();
			}
		} catch(Exception e){}
	}
}
