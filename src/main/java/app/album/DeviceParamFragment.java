/*
 * Shows one device setting at a time (speaker volume, image quality, display mode or pre/post
 * event recording), chosen by the mode set through setCameraAndMode before the view is created.
 * onCreateView inflates the layout, then initViews looks up the widgets, shows only the current
 * mode's section, attaches listeners and fills the lists from the camera's parameters. A list
 * click or volume change saves through the device manager on a background task. Only when the
 * device reports fault number 0 does the matching field in camera.params and the on-screen
 * selection change. Otherwise a save-failed toast is shown.
 */
package app.album;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.widget.ChoiceListAdapter;
import com.bririrex.app.ui.widget.VoiceSeekBar;

import java.util.ArrayList;
import java.util.List;

import app.config2.DeviceSupport;
import app.core.AppConfig;
import app.core.AppServices;
import app.device.Device;
import app.device.DeviceMaps;
import app.device.DeviceParams;
import app.device2.DeviceManager2;
import app.welneria.ChannelUtils;
import app.welneria.ToastUtils;

public class DeviceParamFragment extends AbsFragment {
    private DeviceManager2 deviceSetter;
    /**
     * Must be set through setCameraAndMode before onCreateView, because populateSettings reads
     * camera.params right away.
     */
    private Device camera;
    /**
     * Selects the section and save path: 0 volume, 1 recording size, 3 display mode, 4 image
     * quality, 5 pre/post event recording; updateVisibility, getTitle and the shared click
     * listener all branch on it.
     */
    private int mode;

    private View rootView;

    /**
     * Selected row index in the fetch-video list, derived from the camera's event times by
     * ChannelUtils.toModeCode and updated only after a successful save; the click listener
     * compares against it to skip re-saving the current choice.
     */
    private int fetchVideoMode;

    private ListView qualityList;
    private ChoiceListAdapter qualityAdapter;
    private TextView recordTimeText;
    private TextView graphicQcLabel;
    /**
     * Kept so the image-quality label can be rebuilt after a save; params.graphicQC indexes into
     * it, so that value must be below its length.
     */
    private String[] qualityLabels;
    protected VoiceSeekBar voiceSeekBar;
    private String recordTimeFormat = "";
    private ListView displayModeList;
    private ChoiceListAdapter displayModeAdapter;
    private String[] displayModes;
    private View recSizeLayout;
    private View fetchVideoLayout;
    private ListView fetchVideoList;
    private ChoiceListAdapter fetchVideoAdapter;

    /**
     * 只显示当前模式对应的布局
     */
    private void updateVisibility() {
        // Every optional section is hidden first so that only the one the switch turns back on
        // stays visible; modes without a case, such as 2, end with all of them hidden.
        voiceSeekBar.setVisibility(View.GONE);
        recSizeLayout.setVisibility(View.GONE);
        fetchVideoLayout.setVisibility(View.GONE);
        rootView.findViewById(R.id.graphic_qc_layout)
                .setVisibility(View.GONE);
        rootView.findViewById(R.id.display_mode_layout)
                .setVisibility(View.GONE);
        switch (mode) {
            case 0:
                voiceSeekBar.setVisibility(View.VISIBLE);
                break;

            case 1:
                recSizeLayout.setVisibility(View.VISIBLE);
                break;

            case 3:// 显示模式
                rootView.findViewById(R.id.display_mode_layout)
                        .setVisibility(View.VISIBLE);
                break;
            case 4:
                rootView.findViewById(R.id.graphic_qc_layout)
                        .setVisibility(View.VISIBLE);
                break;
            case 5:
                fetchVideoLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }


    private void populateSettings() {

        recordTimeFormat = getResString(R.string.setting_exp_record_time);
        // Assumes camera.params is non-null here, unlike the save callbacks, which check for null.
        DeviceParams params = camera.params;
        voiceSeekBar.setVoice(params.sound);
        // When the device parameters were parsed, the quality choices are those resolutions whose
        // tag has a non-empty second entry, listed from highest to lowest; e.g. only 1080 and 720
        // tags set gives two rows, so graphicQC 1 selects 720.
        if (camera.params.parsed) {
            List<String> array = new ArrayList<>();
            if (!StringUtils.isEmpty(camera.getTopDev().params.res16Tag[1])) {
                array.add(getResString(R.string.video_record_quality_1600));
            }
            if (!StringUtils.isEmpty(camera.getTopDev().params.res14Tag[1])) {
                array.add(getResString(R.string.video_record_quality_1440));
            }
            if (!StringUtils.isEmpty(camera.getTopDev().params.res12Tag[1])) {
                array.add(getResString(R.string.video_record_quality_1296));
            }
            if (!StringUtils.isEmpty(camera.getTopDev().params.res10Tag[1])) {
                array.add(getResString(R.string.video_record_quality_1080));
            }
            if (!StringUtils.isEmpty(camera.getTopDev().params.res7Tag[1])) {
                array.add(getResString(R.string.video_record_quality_720));
            }
            if (!StringUtils.isEmpty(camera.getTopDev().params.res4Tag[1])) {
                array.add(getResString(R.string.video_record_quality_480));
            }
            qualityLabels = new String[array.size()];
            array.toArray(qualityLabels);
        } else {
            // Without parsed parameters, a fixed label set is picked by model group, with the HD
            // set as the fallback.
            if (camera.isGroupTwoModel()) {
                // 2K
                qualityLabels = getAppResources().getStringArray(R.array.graphic_level_2k);
            } else if (camera.isGroupOneModel()) {
                qualityLabels = getAppResources().getStringArray(R.array.graphic_level_1296p);
            } else if (camera.isGroupThreeModel()) {
                qualityLabels = getAppResources().getStringArray(R.array.graphic_level_2kplus);
            } else {
                qualityLabels = getAppResources().getStringArray(R.array.graphic_level_hd);
            }
        }
        qualityAdapter = new ChoiceListAdapter(getActivity(), qualityLabels, null,
                R.layout.graphic_level_line, params.graphicQC);
        qualityList.setAdapter(qualityAdapter);

        // The ratio for the selected quality is multiplied by 1000 before TimeUtils.generateTime
        // turns it into the text placed in the record-time format string.
        int bitrate = params.computeBitrateRatio(params.graphicQC, false) * 1000;
        String title = getResString(R.string.setting_title_graphic_QC);
        String time = String.format(recordTimeFormat, String.valueOf(TimeUtils.generateTime(bitrate)));
        graphicQcLabel.setText(title + ": " + qualityLabels[params.graphicQC]);
        recordTimeText.setText(time);

        displayModes = getAppResources().getStringArray(R.array.display_modes);
        displayModeAdapter = new ChoiceListAdapter(getActivity(), displayModes,
                R.layout.graphic_level_line, params.displayMode);
        displayModeList.setAdapter(displayModeAdapter);

        // The stored before/after event times are reduced to one list index so the adapter can
        // mark the current choice.
        fetchVideoMode = ChannelUtils.toModeCode(params);
        String[] fetchVideoModes = getAppResources().getStringArray(R.array.fetch_video_modes);
        fetchVideoAdapter = new ChoiceListAdapter(getActivity(), fetchVideoModes,
                R.layout.graphic_level_line, fetchVideoMode);
        fetchVideoList.setAdapter(fetchVideoAdapter);
    }

    private void bindListeners() {
        // One listener serves all three lists; it acts on mode, not on which list fired, because
        // only the current mode's list is visible.
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                // A tap on the already selected row returns early and sends nothing to the device.
                if (mode == 4) {
                    if (position == camera.params.graphicQC) return;
                } else if (mode == 3) {
                    if (position == camera.params.displayMode) return;
                } else if (mode == 5) {
                    if (position == fetchVideoMode) return;
                }
                if (mode == 4) {
                    // Image-quality switches are rate-limited: a refused switch shows a toast on
                    // the UI thread and stops. The switch time is recorded only for image-quality
                    // devices, before the save runs, so a failed save still counts toward the
                    // limit.
                    if (!DeviceSupport.isImageQualitySwitchAllowed(camera)) {
                        postToUi(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showLong(R.string.not_switch_frequency);
                            }
                        });
                        return;
                    }
                    if (DeviceSupport.isImageQualityDevice(camera)) {
                        DeviceSupport.setLastSwitchImageQualityTime(System.currentTimeMillis());
                    }
                }
                if (mode == 4) {
                    ToastUtils.showShort("正在切换图像质量");
                }
                SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Object... params) {
                        DeviceMaps maps = new DeviceMaps();
                        if (mode == 4) {
                            // The row position is paired with the codes 0x00–0x02 and their names,
                            // so position 0 is sent as high and position 2 as low.
                            maps.stringMap.put(
                                    "image_quality",
                                    JsonUtils.turnInt2String(
                                            position,
                                            new int[]{
                                                    0x00, 0x01, 0x02
                                            },
                                            new String[]{
                                                    "high", "middle", "low"
                                            }));
                        } else if (mode == 3) {
                            maps.intMap.put("display_mode", position);
                        } else if (mode == 5) {
                            // The row position expands to two values, index 0 the time before the
                            // event and index 1 the time after, sent as separate keys.
                            int[] chnnelvalues = ChannelUtils.toChannelValues(position);
                            maps.intMap.put("event_before_time", chnnelvalues[0]);
                            maps.intMap.put("event_after_time",
                                    chnnelvalues[1]);
                        }
                        // Fault number 0 means the save succeeded; the live video service is told
                        // about the new quality from this background thread, before the UI update
                        // in onPostExecute.
                        int faultNo = deviceSetter.saveParams(camera, maps).faultNo;
                        if (faultNo == 0 && mode == 4) {
                            AppServices.getInstance().liveVideoService.onImageQualityChanged(position);
                        }
                        return faultNo;
                    }

                    @Override
                    protected void onPostExecute(Integer err) {
                        // Results that arrive after the fragment is no longer visible, or once the
                        // camera has no parameters, are dropped without touching views.
                        if (!isVisible() || camera.params == null) return;
                        if (err == 0) {
                            // Local state changes only after the device accepted the value, so the
                            // lists never show an unsaved choice; for image quality the label and
                            // record time are recomputed from the new index the same way
                            // populateSettings does.
                            if (mode == 4) {// 图像质量
                                camera.params.graphicQC = position;
                                qualityAdapter.setSelectedIndex(position);
                                int bitrate = camera.params.computeBitrateRatio(position,
                                        false) * 1000;
                                String title = getResString(R.string
                                        .setting_title_graphic_QC);
                                String time = String.format(recordTimeFormat,
                                        String.valueOf(TimeUtils.generateTime(bitrate)));
                                graphicQcLabel.setText(title + ": "
                                        + qualityLabels[camera.params.graphicQC]);
                                recordTimeText.setText(time);
                            } else if (mode == 3) {
                                camera.params.displayMode = position;
                                displayModeAdapter.setSelectedIndex(position);
                            } else if (mode == 5) {
                                // fetchVideoMode is updated here too, so a later tap on the same
                                // row is skipped by the early return.
                                fetchVideoMode = position;
                                int[] chnnelvalues = ChannelUtils.toChannelValues(position);

                                camera.params.eventBefore = chnnelvalues[0];
                                camera.params.eventAfter = chnnelvalues[1];

                                fetchVideoAdapter.setSelectedIndex(position);
                            }
                        } else {
                            ToastUtils.showShort(R.string.comm_msg_save_failed);
                        }
                    }
                });
            }
        };
        qualityList.setOnItemClickListener(listener);
        displayModeList.setOnItemClickListener(listener);
        fetchVideoList.setOnItemClickListener(listener);
        voiceSeekBar.setOnVoiceChangeListener(new VoiceSeekBar.OnVoiceChangeListener() {
            @Override
            public void onVoiceChange(int voice) {
                // Gestures on the hosting action-bar activity are switched back on whenever the
                // volume changes.
                if (activity instanceof AbsActionbarActivity) {
                    ((AbsActionbarActivity) activity)
                            .setGestureEnable(true);
                }
                SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
                    // This field shadows the callback argument and reads the seek bar when the
                    // task is created on the UI thread, so both background and result code use the
                    // same value.
                    int voice = voiceSeekBar.getVoice();

                    @Override
                    protected Integer doInBackground(Object... params) {
                        DeviceMaps maps = new DeviceMaps();
                        maps.intMap.put("speaker_turn", voice);
                        return deviceSetter.saveParams(camera, maps).faultNo;
                    }

                    @Override
                    protected void onPostExecute(Integer err) {
                        if (!isVisible() || camera.params == null) return;
                        if (err == 0) {
                            // The cached sound level changes only after a successful save; on
                            // failure the seek bar keeps the new position, but params.sound keeps
                            // the old one.
                            camera.params.sound = voice;
                        } else {
                            ToastUtils.showShort(R.string.comm_msg_save_failed);
                        }
                    }
                });
            }
        });
    }

    private void initViews() {
        voiceSeekBar = (VoiceSeekBar) rootView.findViewById(R.id.voice_seekbar);
        qualityList = (ListView) rootView.findViewById(R.id.quality_list);
        recordTimeText = (TextView) rootView.findViewById(R.id.record_time_text);
        graphicQcLabel = (TextView) rootView.findViewById(R.id.graphic_qc_labele);
        displayModeList = (ListView) rootView.findViewById(R.id.display_mode_list);
        recSizeLayout = rootView.findViewById(R.id.rec_size_layout);
        ListView recList = (ListView) rootView.findViewById(R.id.rec_size_list);
        fetchVideoLayout = rootView.findViewById(R.id._fetch_video_layout);
        fetchVideoList = (ListView) rootView.findViewById(R.id._fetch_video_list);
        // The record-time row is hidden for one product type and shown for all others.
        if (AppConfig.productType == AppConfig.ProductType.Custom_pelnoren_app) {
            rootView.findViewById(R.id.ll_record_time_contain).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.ll_record_time_contain).setVisibility(View.VISIBLE);
        }
        // Visibility depends only on mode, and bindListeners only installs callbacks, so both can
        // run before populateSettings creates the adapters the callbacks later use.
        updateVisibility();
        bindListeners();
        populateSettings();
    }

    /**
     * Must be called before the fragment's view is created; it also fetches the shared device
     * manager used for every save.
     */
    public void setCameraAndMode(Device camera, int mode) {
        deviceSetter = AppServices.getInstance().deviceManager;
        this.camera = camera;
        this.mode = mode;
    }

    @Override
    public String getTitle() {
        // Modes without a title, such as 1, return null.
        String title = null;
        if (mode == 0) {
            title = getResString(R.string.setting_title_voice_adjust);
        } else if (4 == mode) {
            title = getResString(R.string.setting_title_graphic_QC);
        } else if (3 == mode) {
            title = getResString(R.string.setting_title_video_mode);
        } else if (5 == mode) {
            title = getResString(R.string.setting_lable_device_img_fetch_video);
        }
        return title;
    }

    @Override
    protected boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base view is ignored; the fragment's own layout is inflated without a parent and
        // returned instead.
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.setting_fragment_device_parameters_layout, null);
        initViews();
        return rootView;
    }

}
