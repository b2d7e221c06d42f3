/*
 * An Android screen that lets the user adjust the audio effects held by a bound MainService:
 * per-band equalizer levels, presets, bass boost, virtualizer and left/right channel balance.
 * onStart starts and binds the service, and the connection callback builds one seekbar column per
 * band and fills the preset spinner from the service. User changes on the seekbars, knobs, switch
 * and spinner are pushed straight to the service. A Timer fires every 100 ms and posts to the main
 * thread, which polls the service and redraws only the widgets whose cached field differs from the
 * service's current value. The cached fields are therefore shared by the listeners and the poll,
 * and serviceBound decides whether the knobs, seekbars and poll may touch the service at all.
 */
package renvania.musicplayer;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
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
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import it.beppi.knoblibrary.Knob;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import power.amp.musicplayer.audioplayer.R;

/**
 * Also acts as the change listener for every band seekbar, telling the bands apart by the Integer
 * tag set on each bar.
 */
public class Equalizer extends AppCompatActivity  implements SeekBar.OnSeekBarChangeListener
{
	//general variables
	LinearLayout bandContainer;
	
	LayoutInflater layoutInflater;
	
	/**
	 * Parallel arrays indexed by band number, all reallocated to bandCount entries each time the
	 * service connects.
	 */
	LinearLayout bandViews[];
	/**
	 * Center frequency from the service divided by 1000, shown with a Hz or Khz label.
	 */
	int bandFrequencies[];
	VerticalSeekBar bandSeekBars[];
	TextView bandFrequencyLabels[], bandGainLabels[];
	TextView bassValueText, virtualizerValueText, balanceValueText;
	
	/**
	 * Set only at the end of onServiceConnected and cleared in onStop or on disconnect, so knobs,
	 * seekbars and the poll do nothing before the band views and presets exist.
	 */
	boolean serviceBound = false;
	
	Uri currentTrackUri;
	Bitmap albumArt;
	
	SharedPreferences themePrefs, settingsPrefs;
	SharedPreferences.Editor settingsEditor;
	
	Knob bassKnob, virtualizerKnob, balanceKnob;
	
	MainService mainService;
	Intent serviceIntent;
	
	Timer updateTimer;
	Handler handler;
	TimerTask updateTask;
	
	ImageView eqSwitch;
	Spinner presetSpinner;
	ArrayAdapter<String> presetAdapter;
	
	String presetNames[];
	/**
	 * Number of service presets, which is also the spinner index of the extra "Custom" entry.
	 */
	int presetCount = 0;
	boolean eqEnabled = false;
	/**
	 * Index of the active preset, or -1 after the user picks Custom; any value outside
	 * 0..presetCount-1 selects the Custom entry.
	 */
	int currentPreset = 0;
	int bandCount = 0;
	/**
	 * Minimum and maximum band level as reported by the service, used by both directions of the
	 * level-to-seekbar mapping.
	 */
	short bandLevelRange[];
	short bandLevels[];
	boolean bassBoostEnabled = false;
	/**
	 * Service strength, kept as knob state times 100, so the label and knob both show
	 * bassLevel/100.
	 */
	short bassLevel = 0;
	boolean virtualizerEnabled = false;
	short virtualizerLevel = 0;
	/**
	 * Knob state minus 100, so knob state 100 means a balance of 0.
	 */
	int balanceValue = 0;
	
	String defaultValue = "first";
	
	boolean playingUri = false;
	
	/**
	 * Holds -1 until the poll first records the service's song id.
	 */
	long currentTrackId = -1;
	
	boolean artLoaded = false;
	
	int lastIndex = 0;
	
	boolean keepScreenOn = false;
	
	private ServiceConnection serviceConnection = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			try
			{
				// A failed cast leaves mainService null, so each later block in this callback
				// throws and is silently skipped.
				MainService.LocalBinder binder = (MainService.LocalBinder) service;
				mainService = binder.getService();
			}
			catch(Exception e)
			{}
			
			//get the band details
			try
			{
				//get the number of bands
				bandCount = mainService.getBandCount();
				
				//get the band level range
				bandLevelRange = mainService.getBandLevelRange();
				
				//get the data
				bandFrequencies = new int[bandCount];
				// Fresh arrays each connect, so a band count that changes between bindings does
				// not index past the old arrays.
				bandLevels = new short[bandCount];
				bandViews = new LinearLayout[bandCount];
				bandSeekBars = new VerticalSeekBar[bandCount];
				bandFrequencyLabels = new TextView[bandCount];
				bandGainLabels = new TextView[bandCount];
				
				// Clears columns from an earlier binding so rebinding after onStop/onStart does
				// not stack duplicate bands.
				bandContainer.removeAllViews();
				
				for(int i = 0; i < bandCount; i++)
				{
					//get the center freq
					bandFrequencies[i] = mainService.getCenterFreq(i) / 1000;
					
					//get the band level
					bandLevels[i] = mainService.getBandLevel((short)i);
					
					//inflate the band layout
					bandViews[i] = (LinearLayout) layoutInflater.inflate(R.layout.eqseekbarlayout, null);
					
					//initialize all the views
					bandSeekBars[i] = (VerticalSeekBar) bandViews[i].getChildAt(1);
					// Relies on the child order of eqseekbarlayout: gain label at 0, seekbar at 1,
					// frequency label at 2.
					bandFrequencyLabels[i] = (TextView) bandViews[i].getChildAt(2);
					bandGainLabels[i] = (TextView) bandViews[i].getChildAt(0);
					
					//set the tags and listeners
					bandSeekBars[i].setTag(Integer.valueOf(i));
					
					// The tag set just above is what onProgressChanged parses to know which band
					// moved.
					bandSeekBars[i].setOnSeekBarChangeListener(Equalizer.this);
					
					//set the frequency label
					String freqString = "";
					// Values of 1000 and up become one-decimal kHz, e.g. 3600 gives 3600/100 = 36,
					// then 36/10 = 3.6 " Khz".
					if(bandFrequencies[i] >= 1000)
					{
						// Integer division happens before the float assignment, so digits below
						// hundreds are dropped: 1250 shows as 1.2.
						float freq = bandFrequencies[i] / 100;
						freq = freq/10;
						freqString = Float.toString(freq) + " Khz";
					}
					else
					{
						freqString = Integer.toString(bandFrequencies[i]) + " Hz";
					}
					bandFrequencyLabels[i].setText(freqString);
					
					//set the current gain
					int gainDivider = bandLevelRange[1] - bandLevelRange[0];
					// Scales the level so the whole range spans 20 steps, e.g. range [-1500,1500]
					// and level 600 give 600*20/3000 = 4 dB, and the +10 below turns that into
					// progress 14.
					int gain = bandLevels[i] * 20 / gainDivider;
					
					bandGainLabels[i].setText(Integer.toString(gain) + " dB");
					
					//set the progress of seekbar
					bandSeekBars[i].setProgress(gain + 10);
					
					//add the layout
					bandContainer.addView(bandViews[i]);
				}
			}
			catch(Exception e)
			{}
			
			//get the preset details
			try
			{
				//get the number of presets
				presetCount = mainService.getPresetCount();
				
				//create the preset names array, with room for the custom preset
				presetNames = new String[presetCount + 1];
				
				//get the preset names
				for(short i = 0; i < presetCount; i++)
				{
					// Service presets fill indices 0..presetCount-1, leaving the last slot for
					// "Custom".
					presetNames[i] = mainService.getPresetName(i);
				}
				
				//set the custom preset
				presetNames[presetCount] = "Custom";
				
				//get the current preset
				currentPreset = mainService.getCurrentPreset();
				
				//connect to the spinner
				presetAdapter = new ArrayAdapter<String>(getBaseContext(), R.layout.spinner_item, presetNames);
				presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				presetSpinner.setAdapter(presetAdapter);
				
				// A preset index the spinner cannot show falls back to the Custom entry.
				if(currentPreset >= 0 && currentPreset < presetCount)
				{
					presetSpinner.setSelection(currentPreset);
				}
				else
				{
					presetSpinner.setSelection(presetCount);
				}
				
				//set the selection listener
				presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
				{
					// This listener does not check serviceBound; it relies on mainService having
					// been set by the connection callback above.
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
					{
						try
						{
							// Choosing Custom reapplies the cached bandLevels, which are the
							// levels last seen by the poll or set at connection.
							if(position == presetCount)
							{
								//remove the current preset
								currentPreset = -1;
								
								for(int i = 0; i < bandCount; i++)
								{
									mainService.setBandLevel((short)i, bandLevels[i]);
								}
							}
							else
							{
								//set the equalizer preset
								currentPreset = position;
								// A named preset is applied by the service; the poll later picks
								// up the new band levels and redraws the seekbars.
								mainService.setEqPreset((short)currentPreset);
							}
							
							presetSpinner.setSelection(position);
						}
						catch(Exception e)
						{}
					}
					
					public void onNothingSelected(AdapterView<?> parent) 
					{}
				});
			}
			catch(Exception e)
			{}
			
			// Reached even when a block above failed, so the poll and listeners then run against
			// whatever state was built.
			serviceBound = true;
		}
	 
		public void onServiceDisconnected(ComponentName className) 
		{
			serviceBound = false;
		}
	};
	
	/**
	 * Resets balance to center in the service, label and knob (state 100 = balance 0), only while
	 * bound.
	 */
	public void cbClicked(View v)
	{
		//reset the custom balance
		if(serviceBound)
		{
			balanceValue = 0;
			mainService.setChannelBalance(balanceValue);
			balanceValueText.setText(Integer.toString(balanceValue));
			balanceKnob.setState(balanceValue + 100);
		}
	}
	
	/**
	 * Toggles the equalizer, then reads the real state back from the service instead of trusting
	 * the toggle, so the switch image matches what the service accepted.
	 */
	public void eqClicked(View v)
	{
		//toggle the eq
		try
		{
			if(serviceBound)
			{
				//check the status of the eq
				if(eqEnabled)
					mainService.setEqEnabled(false);
				else
					mainService.setEqEnabled(true);
				
				eqEnabled = mainService.isEqEnabled();
				
				//set the switch image
				if(eqEnabled)
					eqSwitch.setImageResource(R.drawable.eqswitchselector2);
				else
					eqSwitch.setImageResource(R.drawable.eqswitchselector);
			}
		}
		catch(Exception e)
		{}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_equalizer);
		
		//initialize the track uri
		try
		{
			// Marker URI compared as a string later in the poll to mean that no track URI is
			// playing.
			currentTrackUri = Uri.parse("one://one");
		}
		catch(Exception e)
		{}
		
		//initialize the knobs
		bassKnob = (Knob) findViewById(R.id.knob_bb);
		// Any knob change also enables bass boost; e.g. state 5 sends strength 500 and shows "5".
		bassKnob.setOnStateChanged(new Knob.OnStateChanged()
		{
			@Override public void onState(int state)
			{
				try
				{
					if(serviceBound)
					{
						mainService.setBassBoostEnabled(true);
						bassLevel = (short)(state * 100);
						mainService.setBassBoostStrength(bassLevel);
						bassValueText.setText(Integer.toString(bassLevel/100));
					}
				}
				catch(Exception e)
				{}
			}
		});
		
		virtualizerKnob = (Knob) findViewById(R.id.knob_vr);
		virtualizerKnob.setOnStateChanged(new Knob.OnStateChanged()
		{
			@Override public void onState(int state)
			{
				try
				{
					if(serviceBound)
					{
						// Any knob change enables the virtualizer; strength is state times 100, as
						// with bass boost.
						mainService.setVirtualizerEnabled(true);
						virtualizerLevel = (short)(state * 100);
						mainService.setVirtualizerStrength(virtualizerLevel);
						virtualizerValueText.setText(Integer.toString(virtualizerLevel/100));
					}
				}
				catch(Exception e)
				{}
			}
		});
		
		balanceKnob = (Knob) findViewById(R.id.knob_cb);
		balanceKnob.setOnStateChanged(new Knob.OnStateChanged()
		{
			@Override public void onState(int state)
			{
				try
				{
					if(serviceBound)
					{
						// Maps knob state to balance, e.g. state 100 gives 0 and state 40 gives
						// -60.
						balanceValue = state - 100;
						mainService.setChannelBalance(balanceValue);
						balanceValueText.setText(Integer.toString(balanceValue));
					}
				}
				catch(Exception e)
				{}
			}
		});
		
		//get the theme prefs
		try
		{
			themePrefs = getApplicationContext().getSharedPreferences("themesettings", Context.MODE_PRIVATE);
		}
		catch(Exception e)
		{}
		
		//get the settings prefs
		try
		{
			settingsPrefs = getApplicationContext().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
			settingsEditor = settingsPrefs.edit();
			
			// Off unless the stored "keepscreenon" setting is true.
			keepScreenOn = settingsPrefs.getBoolean("keepscreenon", false);
		}
		catch(Exception e)
		{}
		
		//set the screen on if required
		try
		{
			if(keepScreenOn)
			{
				//keep the screen on
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		catch(Exception e)
		{}
		
		//initialize the views
		bandContainer = (LinearLayout) findViewById(R.id.eqframe);
		
		// Used by onServiceConnected to inflate one layout per band, so it must be set before the
		// service binds in onStart.
		layoutInflater = LayoutInflater.from(this);
		eqSwitch = (ImageView) findViewById(R.id.eqswitch);
		presetSpinner = (Spinner) findViewById(R.id.eqpresetspinner);
		
		//set the switch click listener
		eqSwitch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//toggle the eq
				try
				{
					if(serviceBound)
					{
						//check the status of the eq
						if(eqEnabled)
							mainService.setEqEnabled(false);
						else
							mainService.setEqEnabled(true);
						
						eqEnabled = mainService.isEqEnabled();
						
						//set the switch image
						if(eqEnabled)
							eqSwitch.setImageResource(R.drawable.eqswitchselector2);
						else
							eqSwitch.setImageResource(R.drawable.eqswitchselector);
					}
				}
				catch(Exception e)
				{}
			}
		});
		
		// The bass, virtualizer and balance fields are still zero here, so these show defaults
		// until the poll reads the service.
		bassValueText = (TextView) findViewById(R.id.bbvalue);
		
		try
		{
			bassValueText.setText(Integer.toString(bassLevel/100));
			bassKnob.setState(bassLevel/100);
		}
		catch(Exception e)
		{}
		
		virtualizerValueText = (TextView) findViewById(R.id.vrvalue);
		
		try
		{
			virtualizerValueText.setText(Integer.toString(virtualizerLevel/100));
			virtualizerKnob.setState(virtualizerLevel/100);
		}
		catch(Exception e)
		{}
		
		balanceValueText = (TextView) findViewById(R.id.cbvalue);
		
		try
		{
			balanceValueText.setText(Integer.toString(balanceValue));
			balanceKnob.setState(balanceValue + 100);
		}
		catch(Exception e)
		{}
		
		//initialize the timer task
		updateTimer = new Timer();
		// Created on the main thread in onCreate, so runnables posted from the Timer thread run
		// where views may be changed.
		handler = new Handler();
		
		updateTask = new TimerTask()
		{
			@Override
			public void run()
			{
				// The Timer thread only posts; all service reads and view updates happen in the
				// posted runnable.
				handler.post(new Runnable()
				{
					public void run()
					{
						//check if the service is bound
						if(serviceBound)
						{
							//check if there is any change in the track
							try
							{
								// A change of either song id or URI string counts as a new track
								// and reloads the art.
								if(currentTrackId != mainService.getCurrentSongId() || !currentTrackUri.toString().equals(mainService.getCurrentUri().toString()))
								{
									//reset the art status
									artLoaded = false;
									
									//save the id
									currentTrackId = mainService.getCurrentSongId();
									
									//save the uri of the track
									currentTrackUri = mainService.getCurrentUri();
									
									playingUri = mainService.isPlayingUri();
									
									//get the album art
									if(!currentTrackUri.toString().equals("one://one"))
									{
										// For content URIs the art comes from the MediaStore
										// album-art path plus the service's album id.
										if(currentTrackUri.getScheme().equals("content"))
										{
											//get art uri
											Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
	
											ContentResolver res = getContentResolver();
											InputStream in = null;
											BitmapFactory.Options options = new BitmapFactory.Options();
											// Decodes at half width and half height, a quarter of
											// the pixels.
											options.inSampleSize = 2;
											Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, mainService.getAlbumId());
											
											try
											{
												in = res.openInputStream(albumArtUri);
												albumArt = BitmapFactory.decodeStream(in, null, options);
												in.close();
											}
											catch(Exception e)
											{
												//art could not be fetched, set to null
												albumArt = null;
											}
										}
										else if(currentTrackUri.getScheme().equals("file"))
										{
											//set the art to embedded art
											BitmapFactory.Options options = new BitmapFactory.Options();
								        	options.inSampleSize = 2;
								        	
											final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
								        	
								        	//get the embedded art
								        	try
								    		{
												// A failed data source is ignored; the null-picture
												// case is then caught below.
												mmr.setDataSource(currentTrackUri.getPath());
								    		}
								    		catch(Exception e)
								    		{}
								        	
								            byte[] rawArt;
								            
								            rawArt = mmr.getEmbeddedPicture();
								            
								            //check if the art exists
								            try
								            {
												mmr.release();
												// getEmbeddedPicture returns null when there is no
												// embedded art, so rawArt.length throws and albumArt
												// becomes null.
												albumArt = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length, options); 
								            }
								            catch(Exception e)
								            {
								            	albumArt = null;
								            }
										}
									}
									else
									{
										//get art uri
										Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
	
										// With the marker URI, the art is looked up by the
										// service's current album id instead.
										ContentResolver res = getContentResolver();
										InputStream in = null;
										BitmapFactory.Options options = new BitmapFactory.Options();
										options.inSampleSize = 2;
										Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, mainService.getCurrentAlbumId());
										
										try
										{
											in = res.openInputStream(albumArtUri);
											albumArt = BitmapFactory.decodeStream(in, null, options);
											in.close();
										}
										catch(Exception e)
										{
											//art could not be fetched, set as null
											albumArt = null;
										}
									}
								}
							}
							catch(Exception e)
							{}
							
							//update the eq switch if necessary
							try
							{
								// Keeps the switch image in step when the equalizer is toggled
								// outside this screen.
								if(eqEnabled != mainService.isEqEnabled())
								{
									//update the status
									eqEnabled =mainService. isEqEnabled();
									
									//set the switch image
									if(eqEnabled)
										eqSwitch.setImageResource(R.drawable.eqswitchselector2);
									else
										eqSwitch.setImageResource(R.drawable.eqswitchselector);
								}
							}
							catch(Exception e)
							{}
							
							//update the spinner if necessary
							try
							{
								// Mirrors the connection-time rule: an out-of-range preset shows
								// as Custom.
								if(currentPreset != mainService.getCurrentPreset())
								{
									//update the current preset
									currentPreset = mainService.getCurrentPreset();
									
									if(currentPreset >= 0 && currentPreset < presetCount)
									{
										presetSpinner.setSelection(currentPreset);
									}
									else
									{
										presetSpinner.setSelection(presetCount);
									}
								}
							}
							catch(Exception e)
							{}
							
							//update the seekbars
							try
							{
								for(int i=0; i<bandCount; i++)
								{
									// Only changed bands are redrawn, using the same 20-step
									// mapping as at connection; setProgress here is not user
									// input, so onProgressChanged does not write it back.
									if(bandLevels[i] != mainService.getBandLevel((short)i))
									{
										//get the band level
										bandLevels[i] = mainService.getBandLevel((short)i);
										
										//set the current gain
										int gainDivider = bandLevelRange[1] - bandLevelRange[0];
										int gain = bandLevels[i] * 20 / gainDivider;
										
										bandSeekBars[i].setProgress(gain + 10);
										bandGainLabels[i].setText(Integer.toString(gain) + " dB");
									}
								}
							}
							catch(Exception e)
							{}
							
							//update the other effects
							try
							{
								// Only the cached flag is updated; no view shows it.
								if(bassBoostEnabled != mainService.isBassBoostEnabled())
								{
									bassBoostEnabled = mainService.isBassBoostEnabled();
								}
							}
							catch(Exception e)
							{}
							
							try
							{
								// Redraws label and knob only when the strength differs from the
								// cached value.
								if(bassLevel != mainService.getBassBoostStrength())
								{
									bassLevel = mainService.getBassBoostStrength();
									bassValueText.setText(Integer.toString(bassLevel/100));
									bassKnob.setState(bassLevel/100);
								}
							}
							catch(Exception e)
							{}
							
							try
							{
								if(virtualizerEnabled != mainService.isVirtualizerEnabled())
								{
									virtualizerEnabled = mainService.isVirtualizerEnabled();
								}
							}
							catch(Exception e)
							{}
							
							try
							{
								if(virtualizerLevel != mainService.getVirtualizerStrength())
								{
									virtualizerLevel = mainService.getVirtualizerStrength();
									virtualizerValueText.setText(Integer.toString(virtualizerLevel/100));
									virtualizerKnob.setState(virtualizerLevel/100);
								}
							}
							catch(Exception e)
							{}
							
							try
							{
								// Knob state is balance plus 100, the inverse of the knob
								// listener.
								if(balanceValue != mainService.getChannelBalance())
								{
									balanceValue = mainService.getChannelBalance();
									balanceValueText.setText(Integer.toString(balanceValue));
									balanceKnob.setState(balanceValue + 100);
								}
							}
							catch(Exception e)
							{}
						}
					}
				});
			}
		};
		
		// First run immediately, then every 100 ms until onDestroy cancels the timer.
		updateTimer.schedule(updateTask, 0, 100);
	}
	
	@Override
    public void onDestroy()
    {
    	//stop the timer
    	try
    	{
    		// Stops further polls; a runnable already posted to the handler can still run once.
    		updateTimer.cancel();
    	}
    	catch(Exception e)
    	{}
    	
    	super.onDestroy();
    }
	
	@Override
    public void onPause()
	{
		super.onPause();
        
		try
		{
		    // Zero animation resources suppress the transition animation when leaving this screen.
		    overridePendingTransition(0, 0);
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * Inverse of the display mapping, e.g. range [-1500,1500] and progress 14 give 3000*14/20 -
	 * 1500 = 600, and the label 14 + (-1500*20/3000) = 4 dB.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		//get the seekbar tag
		int bandNumber;
		try
		{
			// The tag set in onServiceConnected identifies the band; a bar without a tag throws
			// and is ignored.
			bandNumber = Integer.parseInt(seekBar.getTag().toString());
			
			if(serviceBound)
			{
				// Only user drags are sent, so progress set by the poll is not sent back to the
				// service.
				if(fromUser)
				{
					//get the progress and set the band level
					int newLevel = (bandLevelRange[1] - bandLevelRange[0]) * progress / 20 + bandLevelRange[0];
					
					//set the band level
					mainService.setBandLevel((short)bandNumber, (short)newLevel);
					
					//set the label
					bandGainLabels[bandNumber].setText(Integer.toString(progress + bandLevelRange[0] * 20 / (bandLevelRange[1] - bandLevelRange[0])) + " dB");
				}
			}
		}
		catch(Exception e)
		{}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		try
		{
			//start the service and bind it
			serviceIntent = new Intent(this, MainService.class);
			// Starting the service as well as binding keeps it running after this screen unbinds.
			startService(serviceIntent);
			if(!serviceBound)
			{
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		catch(Exception e)
		{}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		
	}
	
	@Override
	public void onStop()
	{
		try
		{
			// Unbinding when not bound throws; the exception is swallowed and serviceBound is
			// still cleared on the normal path.
			unbindService(serviceConnection);
			serviceBound = false;
		}
		catch(Exception e)
		{}
		
		super.onStop();
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		
	}
}
