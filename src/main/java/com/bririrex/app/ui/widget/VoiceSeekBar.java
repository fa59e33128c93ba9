/*
 * Volume control that inflates a normal or car layout, chosen by AppConfig.isCarMode(). The layout
 * holds a 0–100 seek bar, a label that follows the progress, sound and mic toggle images, step −/+
 * buttons and min/max buttons. The sound and mic on/off states are kept as Boolean tags on their
 * image views. The toggle methods flip the tag and swap the background, and the public set*State
 * methods write the opposite tag and then toggle. getVoice reports 0 while sound is off. The voice
 * listener hears the value on touch release and after every button click, and the callback hears
 * tracking start and stop.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import app.core.AppConfig;

/**
 * 声音调节控件
 */
public class VoiceSeekBar extends LinearLayout{

	private Context context;
	private SeekBar voiceSeekBar;
	private View rootView;
	private ImageView soundSwitch,micSwitch;
	private ImageView cutButton, addButton;
	private ImageView minButton, maxButton;
	private int currentVoice = 0;
	private TextView titleView;
	private String labelFormat;
	private OnVoiceChangeListener voiceChangeListener;
	private SeekBarCallback seekBarCallback;
	
	public VoiceSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int layoutId = R.layout.widget_voice_seekbar;
		if(AppConfig.isCarMode()) {
			layoutId = R.layout.widget_voice_seekbar_car;
		}
		// Inflating with this as root attaches the layout to this LinearLayout and returns this
		// view, so rootView is the widget itself.
		rootView = inflater.inflate(layoutId, this);
		// initViews must run first, because the listeners use the views it looks up.
		initViews();
		initListeners();
	}
	
	private void initViews() {
		labelFormat = context.getString(R.string.widget_lable_device_voice);
		titleView = (TextView) this.rootView.findViewById(R.id.tittle);
		this.voiceSeekBar = (SeekBar) this.rootView.findViewById(R.id.voice_my_seekbar);
		soundSwitch = (ImageView) this.rootView.findViewById(R.id.sound_swtich);
		micSwitch = (ImageView) this.rootView.findViewById(R.id.mic_switch);
		cutButton = (ImageView)this.rootView.findViewById(R.id.voice_btn_cut);
		addButton = (ImageView)this.rootView.findViewById(R.id.voice_btn_add);
		this.minButton = (ImageView)this.rootView.findViewById(R.id.voice_min_btn);
		this.maxButton = (ImageView)this.rootView.findViewById(R.id.voice_max_btn);
		
		voiceSeekBar.setMax(100);
		// labelFormat must accept a single int argument, because String.format fills it with the
		// volume.
		updateLabel(currentVoice);
		//默认状态开启
		soundSwitch.setTag(true);
		// Both tags must hold Booleans before isSoundOn or isMicOn runs, because those methods
		// cast and unbox them.
		micSwitch.setTag(true);
		// The mic switch is hidden, but its state can still be set and read through setMicState
		// and isMicOn.
		micSwitch.setVisibility(View.GONE);
	}
	
	private void updateLabel(int voice) {
		titleView.setText(String.format(labelFormat, voice));
	}
	
	private void initListeners() {
		this.voiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// onTrackingStop is called inside the voice-listener check, so with no voice
				// listener set that callback never fires.
				if(voiceChangeListener != null) {
					voiceChangeListener.onVoiceChange(getVoice());
					if (seekBarCallback != null) {
						seekBarCallback.onTrackingStop();
					}
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (seekBarCallback != null) {
					seekBarCallback.onTrackingStart();
				}
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateLabel(progress);
				if(fromUser) {
					setSoundState(true);
				}
			}
		});
		
		OnClickListener listener =new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.sound_swtich) {
					toggleSound();
				}else if (v.getId() == R.id.mic_switch) {
					toggleMic();
				}else if (v.getId() == R.id.voice_btn_cut) {
					setStep(false);
				}else if (v.getId() == R.id.voice_btn_add) {
					setStep(true);
				}else if (v.getId() == R.id.voice_min_btn) {
					voiceSeekBar.setProgress(0);
				}else if (v.getId() == R.id.voice_max_btn) {
					voiceSeekBar.setProgress(100);
				}
				// This runs after every click, toggles included, and it reports getVoice(), so
				// turning sound off sends 0.
				if(voiceChangeListener != null) {
					voiceChangeListener.onVoiceChange(getVoice());
				}
			}
		};
		this.soundSwitch.setOnClickListener(listener);
		this.micSwitch.setOnClickListener(listener);
		cutButton.setOnClickListener(listener);
		addButton.setOnClickListener(listener);
		minButton.setOnClickListener(listener);
		maxButton.setOnClickListener(listener);
	}
	
	private void toggleMic(){
		if(isMicOn()) {
		    micSwitch.setBackgroundResource(R.drawable.widget_voice_mic_close);
			micSwitch.setTag(false);
		}else {
			micSwitch.setBackgroundResource(R.drawable.widget_voice_mic_open);
			micSwitch.setTag(true);
		}
	}

	private void toggleSound() {
		if(isSoundOn()) {
			soundSwitch.setBackgroundResource(R.drawable.widget_voice_sound_close );
			soundSwitch.setTag(false);
		}else {
			soundSwitch.setBackgroundResource(R.drawable.widget_voice_sound_open);
			soundSwitch.setTag(true);
		}
	}
	
	/**
	 * Moves one step from the current progress. For example, at 100 an add click gives 101, which
	 * is out of range, so progress stays at 100. Sound is forced on either way.
	 */
	private void setStep(boolean increate) {
		int nextVoice = voiceSeekBar.getProgress();
		if(increate) {
			nextVoice++;
		}else {
			nextVoice--;
		}
		setSoundState(true);
		if(nextVoice >= 0 && nextVoice <= 100) {
			voiceSeekBar.setProgress(nextVoice);
		}
	}
	
	public boolean isMicOn() {
		// Casting the tag unboxes it, so this needs the Boolean tag set in initViews.
		return (boolean)micSwitch.getTag();
	}
	
	public boolean isSoundOn() {
		return (boolean)soundSwitch.getTag();
	}
	
	/**获取音量值*/
	public int getVoice() {
		if(!isSoundOn()) {
			return 0;
		}
		return this.voiceSeekBar.getProgress();
	}
	
	public void setMicState(boolean isMicOpen) {
			// Writing the inverse first lets toggleMic flip to the requested state and swap the
			// icon. For example, true stores false, and the toggle then sets the open image and
			// stores true.
			micSwitch.setTag(!isMicOpen);
			toggleMic();
	}
	
	public void setOnVoiceChangeListener(OnVoiceChangeListener listener) {
		this.voiceChangeListener = listener;
	}
	
	public void setSeekBarCallback(SeekBarCallback callback) {
		this.seekBarCallback = callback;
	}
	
	public void setSoundState(boolean isSoundOn) {
		soundSwitch.setTag(!isSoundOn);
		toggleSound();
	}
	
	public void setVoice(int voice) {
		// setProgress also triggers onProgressChanged with fromUser false, which updates the label
		// without touching the sound state.
		this.voiceSeekBar.setProgress(voice);
		// Uses the same trick as setSoundState: 0 stores true, which the toggle turns into sound
		// off, and any other value turns sound on.
		if(voice == 0) {
			soundSwitch.setTag(true);
		}else {
			soundSwitch.setTag(false);
		}
		toggleSound();
	}
	
	public interface OnVoiceChangeListener{
		public void onVoiceChange(int newVoice); 
	}

	public interface SeekBarCallback{
		public void onTrackingStop();
		public void onTrackingStart();
	}

}
