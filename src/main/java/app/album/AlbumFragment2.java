/*
 * Shows the local album as three pages (videos at 0, photos at 1, urgent videos at 2) in a
 * ViewPager that is linked to a sliding tab strip. The page layout sits in a ViewStub and is built
 * on first visibility, or in onCreateView when the arguments set is_delay_init to false. Tab taps,
 * swipes and select*Mode calls all meet in customTagIndex, which stops them from calling each
 * other in a loop. Each page reports selection changes back here, and the header swaps between the
 * tab bar and the select bar. Media scan and language messages make every page hide its overlay.
 */
package app.album;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.AlbumMapModeActivity;
import com.bririrex.app.ui.handlerview.AbsHandlerView;
import com.bririrex.app.ui.handlerview.AlbumListDisplay;
import com.bririrex.app.ui.handlerview.AlbumPhotosModeView2New;
import com.bririrex.app.ui.handlerview.AlbumUrgentModeView2New;
import com.bririrex.app.ui.handlerview.AlbumVideoModeView2New;
import com.bririrex.app.ui.widget.MyViewPager;

import ddp.com.flyco.tablayout.SlidingTabLayout;
import ddp.com.flyco.tablayout.listener.OnTabSelectListener;

import app.core.AppConfig;
import app.core.AppServices;
import app.locale.LanguageMgr;
import app.resource.ResourceUpdater;
import app.service.MsgListener;
import app.status.StorageManager;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * 本地相册界面
 *
 */
public class AlbumFragment2 extends AbsVisibleFragment implements View.OnClickListener, MsgListener {
    
    private MyViewPager pager;
    private ModeAdapter modeAdapter;
    private PageChangeListener pageChangeListener;
    
    private AlbumPhotosModeView2New  photosView;
    private AlbumVideoModeView2New   videoView;
    private AlbumUrgentModeView2New urgentView;
    
    private ImageView mapImage;
    private TextView  selectText;

    private SlidingTabLayout tabLayout;
    private View tabContainer;
    
    private TextView selectAllText;
    private TextView cancelText;
    private TextView selectNumText;
    
    /**
     * selectedIndex is only written by showHandlerView, while customTagIndex is the index that
     * selection, delete results and select-all act on.
     */
    private int    selectedIndex   = 0;
    private int    customTagIndex  = 0;
    /**
     * The order here fixes the page index (0 video, 1 photos, 2 urgent) and must match tabTitles,
     * getPageTitle and createPageView.
     */
    private ArrayList<AlbumListDisplay> handlerViews = new ArrayList<AlbumListDisplay>();
    public boolean isSelecting = false;//是否选择模式
    public boolean isAllSelected = false;//是否已全选中

    private View            selectBar;
    private ArrayList<Integer> tabTitles = new ArrayList<Integer>();
    private FrameLayout rootLayout;
    /**
     * Kept from onCreateView because the ViewStub may be inflated later, in onVisibilityChanged.
     */
    private LayoutInflater inflater;
    /**
     * Guards the one-time ViewStub inflation, and stops msgArrival from reaching pages before they
     * exist.
     */
    private boolean isLayoutInflated = false;

    /**
     * The select bar is built up front so getCustomView can swap it in at any time, even before
     * the page layout is inflated.
     */
    private void initSelectBar(LayoutInflater inflater) {
        selectBar = inflater.inflate(R.layout.album_custom_select_layout, null);
        cancelText = (TextView) selectBar.findViewById(R.id.custom_select_cancel);
        selectAllText = (TextView) selectBar.findViewById(R.id.custom_select_all);
        selectNumText = (TextView) selectBar.findViewById(R.id.custom_select_num);
        
        cancelText.setOnClickListener(this);
        selectAllText.setOnClickListener(this);
    }
    
    /**PagerAdapter的初始化
     *
     */
    private void initPager(LayoutInflater inflater,View root){
        pager = root.findViewById(R.id.pager);
        modeAdapter = new ModeAdapter(inflater);
        pager.setAdapter(modeAdapter);
        pageChangeListener = new PageChangeListener();
        pager.setOnPageChangeListener(pageChangeListener);
    }
    
    /**
     * 初始化各个控件
     * 
     */
    private void initViews(LayoutInflater inflater,FrameLayout root){
        createHandlerViews();
        initTabTitles();
        initPager(inflater,root);
        tabLayout.setViewPager(pager);
        tabLayout.setCurrentTab(getActivity().getIntent().getIntExtra("jac_show_album_index",0));
    }

    /**
     * Maps tab positions to modes in the same order as handlerViews. Any other position is
     * ignored.
     */
    private void onTabSelected(int position) {
        if (1 == position) {
            selectImageMode();
        } else if (0 == position) {
            selectVideoMode();
        } else if (2 == position) {
            selectUrgentMode();
        }
    }
    
    private void initTabLayout(LayoutInflater inflater) {
        tabContainer = inflater.inflate(R.layout.album_custom_layout_2new, null);
        tabLayout = (SlidingTabLayout) tabContainer.findViewById(R.id.album_custom_tab);
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabReselect(int position) {
            }
            
            @Override
            public void onTabSelect(int position) {
                onTabSelected(position);
            }
        });
        //获取背景图
        ResourceUpdater resourceUpdater = AppServices.getInstance().resourceUpdater;
        // The tab background is replaced only when auto refresh is on, the product type is DDPai
        // and the old resource directory exists on disk. Otherwise the layout's own background
        // stays.
        if(resourceUpdater.autoRefresh&& AppConfig.productType== AppConfig.ProductType.DDPai){
            String bottomNavPath = StorageManager.resourceDir +"old_resource"+"/"+resourceUpdater.getOldResDir() +"/";
            File file = new File(bottomNavPath);
            if(file.exists()){
                Drawable dra = resourceUpdater.loadThumbnail(this.getActivity(), bottomNavPath+"navBar_background.png",180,48);
                tabLayout.setBackgroundDrawable(dra);
            }
        }
        mapImage = (ImageView) tabContainer.findViewById(R.id.custom_map_img);
        selectText = (TextView) tabContainer.findViewById(R.id.custom_select_text);
        
        mapImage.setOnClickListener(this);
        selectText.setOnClickListener(this);
    }
    
    /**根据itemPosition显示指定的页面
     * @param itemPosition页面的位置
     */
    private void selectView(int itemPosition) {
        VLog.d("AlbumFragment2New", "selectView() itemPosition:"+itemPosition);
        // Skipping when the page is already current keeps the onPageSelected to select*Mode to
        // selectView chain from looping.
        if(pager!=null&&pager.getCurrentItem()!=itemPosition){
            pager.setCurrentItem(itemPosition, false);
        }
    }

    /**切换到照片表格界面
     *
     */
    private void selectImageMode() {
        // customTagIndex is set before selectView so that the onPageSelected fired by
        // setCurrentItem finds the index already equal and returns at once.
        if(customTagIndex != 1) {
            customTagIndex = 1;
            selectView( 1);
            showHandlerView(customTagIndex);
        }
    }

    /**切换到紧急视频表格界面
     *
     */
    private void selectUrgentMode() {
        if(customTagIndex != 2) {
            customTagIndex = 2;
            selectView(2);
            showHandlerView(customTagIndex);
        }
    }

    /**切换到视频表格界面
     *
     */
    private void selectVideoMode() {
        // customTagIndex starts at 0, so the first video request, such as the default start tab 0,
        // returns here without calling showHandlerView.
        VLog.d("AlbumFragment2New", "doVideoClick() customTagIndex:"+customTagIndex);
        if(customTagIndex != 0) {
            customTagIndex = 0;
            selectView( 0);
            showHandlerView(customTagIndex);
        }
    }

    /**显示对应的handlerView
     * @param index显示viewGroup的位置
     */
    private void showHandlerView(int index){
        selectedIndex = index;
        int handlerViewSize = handlerViews.size();
        // Only indexes above the list size fall back to 0. With three pages, an index of 5 becomes
        // 0.
        if(selectedIndex>handlerViewSize){
            selectedIndex = 0;
        }
        AlbumListDisplay view;
        for(int i=0;i<handlerViewSize;i++){
            view = handlerViews.get(i);
            if(selectedIndex == i){
                view.hideOverlay();
            }
        }
        
        ((AbsActionbarActivity)activity).onMsg(16908801, null);
    }
    
    /**获取当前显示的HandlerView
     *
     */
    private AlbumListDisplay getCurrentHandlerView(){
        VLog.v("AlbumFragment2New", "getCurHandlerView index = " + customTagIndex);
        if(customTagIndex>=0 && customTagIndex<handlerViews.size()){
            return handlerViews.get(customTagIndex);
        }else{
            return null;
        }
    }
    
    /**
     * Each page gets the same listener, so whichever page is showing drives the fragment's
     * selection state.
     */
    private void createHandlerViews(){
        photosView = new AlbumPhotosModeView2New(getContext());
        videoView = new AlbumVideoModeView2New(getContext());
        urgentView = new AlbumUrgentModeView2New(getContext());
        
        handlerViews.add(videoView);
        handlerViews.add(photosView);
        handlerViews.add(urgentView);
        
        for(int i=0;i<handlerViews.size();i++){
            AlbumListDisplay view = handlerViews.get(i);
            view.isFromLocalAlbum=true;

            view.setOnFileSelectListener(new AlbumListDisplay.OnFileSelectListener() {
                @Override
                public void onSelectionChanged(int selectCount, boolean isSelecting, boolean isAllSelect) {
                    AlbumFragment2.this.isSelecting = isSelecting;
                    AlbumFragment2.this.isAllSelected = isAllSelect;
                    // Swiping is turned off while selecting, so a selection cannot be dropped by
                    // an accidental page change.
                    pager.setScrollEenable(!AlbumFragment2.this.isSelecting);
                    // selectCount is substituted into the album_select_num pattern through
                    // MessageFormat.
                    selectNumText.setText(MessageFormat.format(
                            getString(R.string.album_select_num), selectCount));
                    updateSelectAllText();
                }
            });
        }
    }
    
    /**初始化Tab标题
     *
     */
    private void initTabTitles(){
        tabTitles.add(R.string.main_fragment_video);
        tabTitles.add(R.string.image_lable_descr_text);
        tabTitles.add(R.string.main_fragment_urgent2);
    }
    
    /**
     * 更新全选全不选显示
     */
     private void updateSelectAllText() {
         if(this.isSelecting && this.selectAllText != null) {
             this.selectAllText.setText(isAllSelected ? R.string.album_fragment_select_file_un_select
                     : R.string.comm_btn_check_all);
        }
     }
    
    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void onVisibilityChanged(boolean isVisibleToUser) {
        //延迟初始化各个子页面
        if(!isVisibleToUser){
            return;
        }
        // A ViewStub can be inflated only once, since it removes itself from the layout. The flag
        // makes sure later visibility changes skip this block.
        if (!isLayoutInflated) {
            ViewStub stub = (ViewStub) rootLayout.findViewById(R.id.viewstub_album_layout_new);
            stub.inflate();
            initViews(inflater, rootLayout);
            isLayoutInflated = true;
        }
        //退出选择模式
        if (isSelecting) {
            setSelecting(false);
        }
    }

    /**
     * isAllSelected is reset on every toggle, so the select-all label always starts as select-all.
     * Only the current page is told about the mode change.
     */
    public void setSelecting(boolean isSelecting) {
        this.isSelecting = isSelecting;
        isAllSelected = false;//切换选择模式时，重置去全选或全不选标志
        AlbumListDisplay view = getCurrentHandlerView();
        if (view != null){
            view.onSelectModeChanged(isSelecting);
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            // With no is_delay_init key, the value defaults to true and the activity message is
            // not sent.
            boolean isDelayInit = bundle.getBoolean("is_delay_init", true);
            if (!isDelayInit) {
                ((AbsActionbarActivity)activity).onMsg(16908801, null);
            }
        }
    }

    /**
     * pager is assigned only in initPager, so this must wait until the layout has been inflated.
     */
    public void setCurrentPage(int page){
        pager.setCurrentItem(page);
    }

    @Override
    protected boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public boolean interceptsBack() {
        // Back is consumed only to leave selection mode. Otherwise false lets the host handle it.
        boolean accepted = false;
        if (isSelecting){
            setSelecting(false);
            accepted = true;
        }
        return accepted;
    }

    @Override
    public View getCustomView() {
        // Returns null only before both bars are built in onCreateView.
        if(selectBar==null && tabContainer==null){
            return null;
        }
        if (mapImage != null) {
            // The map icon uses INVISIBLE, not GONE, so it keeps its space in the tab bar while
            // hidden.
            mapImage.setVisibility((AppConfig.mapSupported&&(!AppConfig.isMapHidden())) ? View.VISIBLE: View.INVISIBLE);
        }
        updateSelectAllText();
        return isSelecting?selectBar:tabContainer;
    }

    @Override
    public boolean msgArrival(int what, Object obj) {
        VLog.v("AlbumFragment2New", "msgArrival " + what);
        // These codes match the registrations in onCreateView: 65538 from LanguageMgr, and 197894
        // and 198657 from the media scan manager. The result is always false, whatever the
        // message.
        if ((what == 65538
                || what == 197894
                || what == 198657)
                && isLayoutInflated) {
            //通知所有页面重置显示
            int size = handlerViews.size();
            AbsHandlerView handlerView;
            for (int i = 0; i < size; i++) {
                handlerView = handlerViews.get(i);
                handlerView.hideOverlay();
            }
        }
        
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request 121 reports a delete back to the current page. Any result other than 0
            // (RESULT_CANCELED), such as RESULT_OK (-1), is passed as true.
            case 121 :
                AlbumListDisplay view = getCurrentHandlerView();
                if (view != null)
                    view.onDeleteFinished(resultCode != 0);
                break;
            default :
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.custom_map_img) {
            Intent intent = new Intent(getActivity(), AlbumMapModeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if(v.getId() == R.id.custom_select_all) {
            AlbumListDisplay view = getCurrentHandlerView();
            // The select-all button toggles: if everything is selected it clears the selection,
            // otherwise it selects all on the current page.
            if (isAllSelected) {
                view.clearSelection();
            } else {
                view.selectAll();
            }
        } else if (v.getId() == R.id.custom_select_text) {
            setSelecting(true);
        } else if (v.getId() == R.id.custom_select_cancel) {
            setSelecting(false);
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }
        
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
        
        /**
         * Selection is dropped before the mode switches, so it never carries from one page to
         * another. Positions other than 0 and 2 fall through to the photo mode.
         */
        @Override
        public void onPageSelected(int position) {
            VLog.v("AlbumFragment2New", "onPageSelected="+position);
            //取消选择
            if (isSelecting) setSelecting(false);
            //切换到对应的模式
            if(position == 0){
                selectVideoMode();
            }else if(position == 2){
                selectUrgentMode();
            }else{
                selectImageMode();
            }
        }  
    }
    
    private class ModeAdapter extends PagerAdapter {
        
        ModeAdapter(LayoutInflater inflater) {

        }

        /**
         * Follows the size of tabTitles, so the count is zero until initTabTitles has run.
         */
        @Override
        public int getCount() {
            return tabTitles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;

            switch (position) {
            case 0:
                title = getString(R.string.main_fragment_video);
                break;
            case 2:
                title = getString(R.string.main_fragment_urgent2);
                break;
            default:
                title = getString(R.string.image_lable_descr_text);
                break;
            }
            return title;
        }

        /**
         * instantiateItem returns the page view itself as the key, so identity is enough here.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public int getItemPosition(Object object) {
            for (int index = 0; index < tabTitles.size(); index++) {
                if (tabTitles.get(index).equals(object)) {
                    return index;
                }
            }
            return 0;
        }

        @Override
        public void startUpdate(View container) {

        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            VLog.v("AlbumFragment2New", "position="+position);
            View view = createPageView(position);
            container.addView(view);
            return view;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
        
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }
        
        /**
         * Returning null means no pager state is saved for restoreState.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public void setPrimaryItem(View container, int position, Object object) {
        }
        
        /**
         * Uses the same mapping as getPageTitle: 0 video, 2 urgent, and any other position photos.
         */
        private View createPageView(int position){
            View pageView = null;

            switch (position){
            case 0:
                pageView=videoView;
                break;
            case 2:
                pageView=urgentView;
                break;
            default:{
                pageView=photosView;

            }

            }
            return pageView;
        }
        
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The listeners removed below are the ones registered in onCreateView.
        for(AlbumListDisplay handlerView:handlerViews){
            handlerView.refresh();
        }

        AppServices.getInstance().mediaScanManager.removeListener(this);
        LanguageMgr.getInstance().removeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        VLog.d("AlbumFragment2New", "---------------onCreateView-----------------");
        // title and the content view are set before the two bars are built. Only the page layout
        // is left for later inflation.
        super.onCreateView(inflater, container, savedInstanceState);
        title = getResString(R.string.main_fragment_album);
        this.inflater = inflater;
        rootLayout = (FrameLayout) inflater.inflate(R.layout.album_fragment_modes_layout_2new, null);
        // The content starts hidden. It is shown here right away only in the immediate-init branch
        // below.
        setVisible(false);
        bindContentView(rootLayout);
        initTabLayout(inflater);
        initSelectBar(inflater);

        Bundle bundle = getArguments();
        if (bundle != null) {
            boolean isDelayInit = bundle.getBoolean("is_delay_init", true);
            if (!isDelayInit) {
                setVisible(true);
                ViewStub stub = (ViewStub) rootLayout.findViewById(R.id.viewstub_album_layout_new);
                stub.inflate();
                initViews(inflater, rootLayout);
                isLayoutInflated = true;
                ((AbsActionbarActivity)activity).onMsg(16908801, null);
            }
        }

        //注册监听msg
        AppServices.getInstance().mediaScanManager.addListener(198657, this);
        AppServices.getInstance().mediaScanManager.addListener(197894, this);
        LanguageMgr.getInstance().addListener(65538, this);
        return rootLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Before initViews the list is empty, so nothing is forwarded.
        for (AbsHandlerView handlerView : handlerViews) {
            handlerView.onResume();
        }
    }


}
