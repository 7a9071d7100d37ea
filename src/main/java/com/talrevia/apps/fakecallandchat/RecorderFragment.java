/*
 * Shows a dialog that lists the voice recordings stored in the database and lets the user record,
 * play, delete or choose one. onCreateDialog wires the buttons and loads every VoiceRecord into
 * items, which backs the list adapter. selectedRow is the shared state the play, delete and use
 * handlers read; a list tap sets it, and so does saving a new recording. recordAudio writes a
 * microphone capture to external storage and times it with startTime and endTime. After a name
 * prompt it stores a VoiceRecord and appends its row. The chosen record, or null when nothing is
 * selected at dismissal, goes to the parent fragment, which must implement
 * RecordFragmentSetListener.
 */
package com.talrevia.apps.fakecallandchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrevia.apps.fakecallandchat.adapters.RecordingsListAdapter;
import com.talrevia.apps.fakecallandchat.db.DatabaseHelper;
import com.talrevia.apps.fakecallandchat.dto.RecordingRowData;
import com.talrevia.apps.fakecallandchat.entities.VoiceRecord;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecorderFragment extends DialogFragment {
	private DatabaseHelper _dbHelper;
	private RecordingsListAdapter adapter;
	private ListView list;
	private TextView noitemsTV;
	/**
	 * The row that play, delete and use act on. Null means nothing is chosen: those buttons then
	 * show a prompt toast, and onDismiss reports null.
	 */
	private RecordingRowData selectedRow;
	private List<RecordingRowData> items;
	private Button playButton;
	private Button addButton;
	private Button deleteButton;
	private Button useButton;
	/**
	 * Reused across plays. Each new play releases the previous instance before creating another,
	 * and onDestroy releases the last one.
	 */
	private MediaPlayer player;
	/**
	 * Set in onCreateDialog; recordAudio and getDbHelper read it, so they rely on onCreateDialog
	 * having run first.
	 */
	private Activity ctx;
	
	/**
	 * startTime is taken just before recorder.start() and endTime when Stop is pressed; their
	 * difference decides whether the recording is kept.
	 */
	long startTime = 0;
	long endTime = 0;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ctx = getActivity();
		View root = ctx.getLayoutInflater().inflate(R.layout.audio_record_layout, null);
		
		playButton = (Button)root.findViewById(R.id.call_record_play);
		addButton = (Button)root.findViewById(R.id.call_record_add);
		deleteButton = (Button)root.findViewById(R.id.call_record_delete);
		useButton = (Button)root.findViewById(R.id.call_record_save);
		list = (ListView)root.findViewById(R.id.list);
		noitemsTV = (TextView)root.findViewById(R.id.no_items);
		 
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				RecordingRowData row = (RecordingRowData)parent.getItemAtPosition(position);
				// child views are indexed from the first visible row, not by adapter position
				int selectedIndex = position - parent.getFirstVisiblePosition();
				// Clears the highlight from every other visible child, so at most one row shows
				// the green background.
				for(int i = 0; i < parent.getChildCount(); i++){
					if (i != selectedIndex) {
						parent.getChildAt(i).setSelected(false);
						parent.getChildAt(i).setBackgroundColor(RecorderFragment.this.getResources().getColor(R.color.white));
					}			        
			    }
				// For example, tapping adapter position 12 while position 10 is the first visible
				// row marks child 2.
				parent.getChildAt(selectedIndex).setSelected(true);
				parent.getChildAt(selectedIndex).setBackgroundColor(RecorderFragment.this.getResources().getColor(R.color.translucent_green));
				selectedRow = row;
			}
			
		});
		
		addButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// each recording gets its own file: "audio_" followed by the millisecond timestamp
				recordAudio("audio_" + new Date().getTime(),ctx);
			}
		});
		
		playButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(selectedRow == null) {
					Toast.makeText(ctx, RecorderFragment.this.getString(R.string.recordings_please_select), Toast.LENGTH_LONG).show();
				} else {
					// Pressing while a file is playing stops it, and the button's icon and label
					// go back to the play state.
					if(player != null && player.isPlaying()){
						//If recording is playing, then stop it
						player.stop();
						playButton.setCompoundDrawablesWithIntrinsicBounds(null, RecorderFragment.this.getResources().getDrawable(android.R.drawable.ic_media_play), null, null);
						playButton.setText(RecorderFragment.this.getString(R.string.play));
					} else {
						// Playback starts only when the music stream volume is above zero; at
						// zero, the volume_low toast is shown and nothing plays.
						int volume = ((AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
				        if (volume > 0) {
							// Play audio file
				        	try {
					        	Uri uri = Uri.parse(selectedRow.getVoiceRecord().getRecUri());
								// MediaPlayer.create returns null when the URI can't be played.
								// The resulting exception is caught below and only logged.
								// The previous player is released first.
								if(player != null) {
									player.release();
								}
								player = MediaPlayer.create(ctx, uri);
								// Resets the button to its play state when the file ends, so the
								// next press starts playback again instead of taking the stop
								// branch.
								player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									
									public void onCompletion(MediaPlayer mp) {
										playButton.setCompoundDrawablesWithIntrinsicBounds(null, RecorderFragment.this.getResources().getDrawable(android.R.drawable.ic_media_play), null, null);
										playButton.setText(RecorderFragment.this.getString(R.string.play));
									}
								});
								player.start();
								
								playButton.setCompoundDrawablesWithIntrinsicBounds(null, RecorderFragment.this.getResources().getDrawable(android.R.drawable.ic_media_pause), null, null);
								playButton.setText(RecorderFragment.this.getString(R.string.stop));
								
							} catch (Exception e) {
								Log.e(this.getClass().getSimpleName(), "Error playing audio");
							}	
						} else {
							Toast.makeText(ctx, RecorderFragment.this.getString(R.string.volume_low), Toast.LENGTH_LONG).show();
				        }
					}
				}	
			}
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The database row is deleted first. If that throws SQLException, the file, the
				// list entry and the selection are left unchanged.
				if(selectedRow != null) {
					try {
						//remove from database
						getDbHelper().getVoiceRecordDao().delete(selectedRow.getVoiceRecord());
						//and its audio file
						new File(Uri.parse(selectedRow.getVoiceRecord().getRecUri()).getPath()).delete();
						//remove from list
						items.remove(selectedRow);
						adapter.notifyDataSetChanged();
						// Cleared so later presses can't act on the removed row; onDismiss will
						// then report null unless another row is picked.
						selectedRow = null;
					} catch (SQLException e) {
						Log.e(this.getClass().getSimpleName(), "Database error");
					}
				} else {
					Toast.makeText(ctx, RecorderFragment.this.getString(R.string.recordings_please_select), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		useButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(selectedRow != null) {
					((RecordFragmentSetListener)getParentFragment()).onVoiceRecordSet(selectedRow.getVoiceRecord());
					// The record is handed over before dismissing. Because selectedRow is still
					// non-null, onDismiss does not report a second time.
					RecorderFragment.this.dismiss();
				} else {
					Toast.makeText(ctx, RecorderFragment.this.getString(R.string.recordings_please_select), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setView(root);
		builder.setTitle(getString(R.string.recordings));
		builder.setIcon(android.R.drawable.ic_btn_speak_now);
		
		items = new ArrayList<RecordingRowData>();
		
		//get voice records from db
		try {
			// The list is rebuilt from the database every time the dialog is created. A
			// SQLException leaves items empty, and the no_items text is shown.
			List<VoiceRecord> records = this.getDbHelper().getVoiceRecordDao().queryForAll();
			if(records != null && records.size() > 0){
				for(int i=0; i<records.size();i++) {
					VoiceRecord vr = records.get(i);
					RecordingRowData rd = createRecordRowData(vr);
					items.add(rd);
				}
			}
		} catch (SQLException e) {
			Log.e(this.getClass().getSimpleName(), "Database error.");
		}
		
		adapter = new RecordingsListAdapter(ctx,items);
		list.setAdapter(adapter);
		
		if(items.size() == 0) {
			noitemsTV.setVisibility(View.VISIBLE);
		} else {
			noitemsTV.setVisibility(View.GONE);
		}
		
		return builder.create();
	}

	/**
	 * Dismiss callback. The DialogFragment is its dialog's dismiss listener, so it is handled here.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// When nothing is selected, the parent gets null. The cast throws ClassCastException if
		// the parent fragment does not implement RecordFragmentSetListener.
		super.onDismiss(dialog);
					if(selectedRow == null) {
	                    //if no selected row then save no record
						((RecordFragmentSetListener)getParentFragment()).onVoiceRecordSet(null);
					}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The player goes with the dialog.
		if(player != null) {
			player.release();
		}
	}

	/**
	 * The capture goes to a file directly under the external storage root, named fileName with no
	 * extension. Source, format, encoder and output file are set in the order MediaRecorder
	 * requires before prepare().
	 */
	public void recordAudio(String fileName, Context context) {
		File outDir = Environment.getExternalStorageDirectory();
	    final File outFile = new File(outDir, fileName);

	    // Creating recorders
		final MediaRecorder recorder = new MediaRecorder();
		ContentValues values = new ContentValues(3);
		values.put(MediaStore.MediaColumns.TITLE, fileName);
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC); 
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        recorder.setOutputFile(outFile.getAbsolutePath());
	
		// If prepare() fails, the recorder is released and the method returns before the progress
		// dialog or the timer is set up.
		try {
		    recorder.prepare();
		} catch (Exception e) {
		    e.printStackTrace();
		    // Nothing can be recorded: the recorder is released and no recording starts.
		    recorder.release();
		    Toast.makeText(ctx, getString(R.string.error_media_storage), Toast.LENGTH_LONG).show();
		    return;
		}
		
		// The spinner dialog stays up for the whole capture: Stop keeps the file and Cancel
		// discards it.
		final ProgressDialog mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setTitle(getString(R.string.recordings));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.recordings_record));

        mProgressDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.stop), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	mProgressDialog.dismiss();
            	//Stop recording
            	stopRecorder(recorder);
     			
    			// Duration is wall-clock time from just before start() to the Stop press. For
    			// example, 1500 ms gives 1.5 s, under 2, so the file is deleted; 3456 ms gives
    			// 3.456 s, stored as "3.5".
    			endTime = System.currentTimeMillis();
    			 
    			long totalTime = endTime - startTime;
    			float totalTimeSec = totalTime / 1000f;
    			
    			if(totalTimeSec < 2) {
    				outFile.delete();
    				Toast.makeText(ctx, ctx.getString(R.string.recordings_too_short), Toast.LENGTH_LONG).show();
    			} else {
    				// String.format uses the default locale, so the decimal separator in the
    				// stored duration can differ between devices.
    				final String totalTimeStr = String.format("%.1f", totalTimeSec);
    				final EditText nameInputET = new EditText(ctx);
    				nameInputET.setHint(getString(R.string.name));
    				
    				//ask user for recording name
					new AlertDialog.Builder(ctx).setTitle(getString(R.string.recordings_save))
					.setMessage(getString(R.string.recordings_set_name))
					.setIcon(android.R.drawable.ic_btn_speak_now)
							.setView(nameInputET)
							.setPositiveButton(getString(android.R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											//generating a name based on user input
											String name = nameInputET.getText().toString();
											// An empty name falls back to the default_str
											// resource.
											if(name.length() == 0) {
												name = getString(R.string.default_str);
											}

											VoiceRecord vr = new VoiceRecord();
											vr.setDuration(totalTimeStr);
											vr.setName(name);
											// Stored as a file: URI; playback parses it back with
											// Uri.parse, and deletion uses the URI's path.
											vr.setRecUri(outFile.toURI().toString());
											try {
												getDbHelper().getVoiceRecordDao().create(vr);
												RecordingRowData rd = createRecordRowData(vr);
												
												// After a successful insert, the new row is appended
												// and selected at once, so Use applies it without a
												// tap.
												if(rd != null) {
													items.add(rd);
													adapter.notifyDataSetChanged();
													noitemsTV.setVisibility(View.GONE);

													selectedRow = rd;
												}
											} catch (SQLException e) {
												// A failed insert shows the storage error toast, and
												// the list is left unchanged.
												Toast.makeText(ctx, getString(R.string.error_media_storage), Toast.LENGTH_LONG).show();
												Log.e(this.getClass().getSimpleName(), "Database error.");
											}

										}
									})
							.setNegativeButton(getString(android.R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											// User cancelled the dialog: no record, so no file
											outFile.delete();
										}
									}).show();
    			}
            }
        });

        // Cancel stops and releases the recorder, then removes the partial file; the outcome of
        // the delete is only logged.
        mProgressDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	mProgressDialog.dismiss();
            	//Stop recording
            	stopRecorder(recorder);
            	
            	//delete file
            	if(outFile.delete()) {
            		Log.i(getClass().getSimpleName(), "Recording file deleted");
            	} else {
            		Log.e(this.getClass().getSimpleName(), "Error deleting recording file");
            	}
         }
        });

        // When the dialog is cancelled instead of closed with a button, the recorder is still
        // stopped and released, so it isn't left capturing.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				stopRecorder(recorder);
			}
        	
        });
        
        // Timed here, right before start(), so the measured duration covers only the capture
        // itself.
        startTime = System.currentTimeMillis();
        
        recorder.start();
        mProgressDialog.show();
	}
	
	/**
	 * Stops and releases the recorder. Stop throws when nothing was captured yet, which leaves
	 * nothing to keep.
	 */
	private void stopRecorder(MediaRecorder recorder) {
		// release() runs whether or not stop() threw, so every stop path frees the recorder.
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			Log.e(getClass().getSimpleName(), "Nothing recorded");
		}
		recorder.release();
	}

	/**
	 * Copies name, duration and URI for display and keeps the VoiceRecord itself, which delete and
	 * use pass back to the DAO and the listener. Never returns null.
	 */
	private RecordingRowData createRecordRowData(VoiceRecord vr) {
			RecordingRowData rd = new RecordingRowData();
			rd.setName(vr.getName());
			rd.setDuration(vr.getDuration());
			rd.setPath(vr.getRecUri());
			rd.setVoiceRecord(vr);
		
		return rd;	
	} 
	
	/**
	 * Fetched lazily on first use; it needs ctx, which onCreateDialog sets.
	 */
	private DatabaseHelper getDbHelper() {
		if(_dbHelper == null) {
			_dbHelper = DatabaseHelper.getHelper(ctx);
		}
		return _dbHelper;
	}
	
	/**
	 * The parent fragment must implement this interface. It receives the chosen record, or null
	 * when the dialog closes with no selection.
	 */
	public interface RecordFragmentSetListener {
		public void onVoiceRecordSet(VoiceRecord vr);
	}
	
}
