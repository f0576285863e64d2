/*
 * Fills a ListView with pages of JSON rows loaded on background threads as the user scrolls near
 * the end. onScroll starts a LoadDataRunnalbe for loadpage when few rows remain below the visible
 * ones. The runnable calls the subclass's getNetData and posts the rows to handler, which replaces
 * or appends the adapter rows and then advances loadpage, or sets it to -1 after a short page.
 * isLoading blocks a second load while one runs, and reload restarts from page 1.
 */
package com.elbefen.imstarrtc.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.elbefen.imstarrtc.R;

import org.json.JSONArray;

public abstract class LoadDataTaskBase implements AbsListView.OnScrollListener{
	public final int UPLOAD_NOTIDATACHANGE=1;   //不刷新显示
	public final int UPLOAD_SHOW_TOAST =2;   //显示提示
	public final int UPLOAD_LOAD_FAIL=3;   //加载失败    
	public final int UPLOAD_LOAD_SUCCESS=4;   //加载成功    
	public final int UPLOAD_RELOAD=5;   //重新加载列表    
	 
	private int forLoadCount=10;//临界提前进行加载的项目个数。
	/**
	 * Next page to request, starting at 1. The value -1 marks that all pages are loaded and stops
	 * further loads.
	 */
	public int loadpage=1;
	public final int pageSize=10;//每页条数，返回不足一页视为已全部加载

	/**
	 * Set when a load starts, and cleared by loadFinish or loadOver once handler has dealt with
	 * its result.
	 */
	private boolean isLoading = false;    //是否正在加载
	protected Context context=null;   	//所在上下文
	public Adapter_LoadMore adapter=null;	// 适配器
	private ListView listView;
	public View footer ;    //底部加载提示

	/**
	 * The current load. handler compares each message's obj with it to drop results of loads that
	 * reload replaced.
	 */
	LoadDataRunnalbe loadRunnable=null;
	public LoadDataTaskBase(Context _context,ListView _list){
		this.context=_context;
		this.listView=_list;
		footer = LayoutInflater.from(context).inflate(R.layout.loading_footer, null); 
		addListener();
		adapter = new Adapter_LoadMore(context);
		setAdapter( adapter);
	}
	
	public void addListener(){
		//增加点击监听器  
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
	        	itemClick(position);  //在外部进行数据处理
	        }
        });
		listView.setOnScrollListener(this);
	}
	
	public abstract void itemClick(int position);
	
	/**
	 * Example: 10.3 dp at density 2.0 gives 20.6 + 0.5 = 21.1, which is cut to 21.
	 */
	public static int dip2px(Context _context, float dpValue) {    
	    final float scale =_context.getResources().getDisplayMetrics().density;    
	    // The +0.5 rounds to the nearest pixel.
	    return (int) (dpValue * scale + 0.5f);    
	} 
	
	/**
	 * 设置适配器
	 * @param _adapter
	 */
    public void setAdapter(Adapter_LoadMore _adapter){
    	adapter=_adapter;
    	listView.setAdapter(adapter);
    }
    
    public void setForLoadCount(int count){
    	forLoadCount=count;
    }

    //重新加载 
	public void reload(){
		// stopLoad only marks the old runnable, whose thread still runs to the end. isLoading is
		// set before startLoad so onScroll cannot start a second load of page 1.
		try {
			stopLoad();
			loadpage=1;
			isLoading=true;
			startLoad(loadpage);    //直接加载网络数据
			
			if(footer!=null){
				if(listView.getFooterViewsCount()>0){
					listView.removeFooterView(footer);
				}
			}
		}catch (Exception e) { e.printStackTrace(); }
		
	}
	
	//表示数据显示完毕，加载下一页数据
	public void loadFinish(boolean showdata){
		//当前页正常显示完毕才增加一
		if(showdata){
			if(loadpage==2){//当只有第一页加载完毕时，只要有第二页，就应该一直存在Footer
				listView.addFooterView(footer); //添加底部tag
			}
			loadpage=loadpage+1;         //装载下一页
		}
		isLoading=false;
	}
	
	//表示数据已经全部显示完毕，可去掉footer显示
	public void loadOver(){
		// The footer is only removed once loadpage is past 1.
		try {if(loadpage>1){listView.removeFooterView(footer);}	} catch (Exception e) { e.printStackTrace(); }   //删除底部tag
		loadpage=-1;
		isLoading=false;
	}
	
	@Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
    
	//屏幕滚动时。判断加载是否结束，决定是否需要加载下一页。
	@Override
	public void onScroll(AbsListView arg0, int first, int items, int totalItemCount) {
		if(listView!=null&&listView.getChildCount()>0){
			int fp=listView.getFirstVisiblePosition();
			if(fp==0){
				//第一项已经显示为第一项。可以判断为滚动回到顶部或者项目不足未有滚动
			}
			int fpt=listView.getChildAt(0).getTop();
			if(fpt==0){
				//顶部和主体显示已经没有空隙。
			}
		}
		
		// isLoading 判断是否正在加载，防止多次调用。  totalItemCount - items - first 表示可见项下方剩余的项数。
		if(isLoading){
			return;  //正在加载时，不再作出操作。返回。
		}
        // Loads the next page once fewer than forLoadCount rows remain below the visible ones.
        if(!isLoading&&forLoadCount>(totalItemCount-items-first)){
	    	if(loadpage==-1){
	    		//已经加载完了的数据，不再加载。
	    	}else{
		    	isLoading = true;//标记当前正在加载数据
		    	startLoad(loadpage);
	    	}
		}
	}
	
    protected void startLoad(int _loadpage){
    	// The new runnable is stored before its thread starts, so its messages match loadRunnable
    	// in handler.
    	loadRunnable=new LoadDataRunnalbe(_loadpage);
    	Thread loadThread = new Thread(loadRunnable);
	    loadThread.start();   
    }
    
    protected void stopLoad(){
    	if(loadRunnable!=null){
			loadRunnable.stopLoad();
		}
    }
    

	/**
	 * Built with no Looper argument, so messages are handled on the thread that constructed this
	 * object, where the adapter and list are changed.
	 */
	public Handler handler= new Handler() {
		public void handleMessage(Message msg) {
			// A message of a load that reload() has since replaced is dropped; the rows shown are
			// always those of the current load.
			if(msg.obj!=loadRunnable){return;}
			loadArray=loadRunnable.loadArray;
			switch (msg.what) {  //信息类型				
				case UPLOAD_SHOW_TOAST:
					Toast.makeText(context,toastStr, Toast.LENGTH_SHORT).show();
					break;
				case UPLOAD_LOAD_SUCCESS:  //加载成功 
					    adapter.addListData(loadArray);  //数据赋值
					    // A page with fewer than pageSize rows is the last one.
					    if(loadArray.length()<pageSize){
					    	loadOver();
					    }else{
					    	loadFinish(true);
					    }
					    break; 
					    
				case UPLOAD_RELOAD:  //重新加载 
					// A page 1 result replaces all rows, so a reload clears the old list. A short
					// first page sets loadpage to -1 directly, since no footer was added.
					loadFinish(true);
					adapter.setListData(loadArray);  //数据赋值
				    if(loadArray.length()<pageSize){
				    	loadpage=-1;
				    }
					break; 	    
					    
				case UPLOAD_LOAD_FAIL:  //加载失败    
					// A failure only clears isLoading. For page 1 a toast message is posted before
					// this one.
					loadFinish(false);
			}
		}
	};
	
	public class Adapter_LoadMore extends BaseAdapter{ 

    	private Context context;
        public JSONArray listData=null;
      
        public Adapter_LoadMore(Context _context) { 
        	context = _context;
        	listData= new JSONArray();
        }
      
        public void clearListData(){
        	listData= new JSONArray();
        	this.notifyDataSetChanged();
        }
        
        public void setListData(JSONArray _data){
        	listData=_data;
        	this.notifyDataSetChanged();
        }
        
        public void addListData(JSONArray _data){
        	if(_data!=null){
	        	for(int i=0;i<_data.length();i++){
	        		// Appends row by row to the existing array, so earlier pages stay in place.
	        		listData.put(_data.optJSONObject(i));
	        	}
        	}
        	this.notifyDataSetChanged();
        }
        
        public JSONArray getListData(){
        	return listData;
        }
        
        public int getCount() { 
        	if(listData!=null){
        		return listData.length();   	
        	}else{
        		return 0;
        	}
            
        }   
      
        public Object getItem(int position) { 
    		return null;
        }   
      
        public long getItemId(int position) {   
            return position;  
        }
     
        public View getView(int position, View convertView, ViewGroup parent) { 
        	
        	// If getViewData throws, the recycled convertView is returned unchanged.
        	try {     return getViewData(position,convertView,parent,listData);
			} catch (Exception e) { e.printStackTrace();
			} 
        
        	return convertView;
        }
    }
    
    JSONArray loadArray=null; //加载的数据
    public class LoadDataRunnalbe implements Runnable{
    	private int loadpage=0;
    	/**
    	 * Checked once, after getNetData returns. A stopped load posts no success message, but
    	 * still posts the failure ones.
    	 */
    	private boolean stopLoad=false;
    	JSONArray loadArray=null; // this load's own rows; the handler takes them only from the current load
    	LoadDataRunnalbe(int _page){
    		loadpage=_page;
    	}
    	
    	public void stopLoad(){
    		stopLoad=true;
    	}
    	
		@Override
		public void run() {
			try { 
		    	  loadArray= getNetData(loadpage,pageSize);  //加载数据
		    	  // A null result is treated as an empty page, which handler reads as the last
		    	  // page because it has fewer than pageSize rows.
		    	  if(loadArray==null){loadArray= new JSONArray();}
					if(stopLoad){return;}
					if(loadpage==1){
					  handler.obtainMessage(UPLOAD_RELOAD, this).sendToTarget();	  //要求展示。 
					}else{
					  handler.obtainMessage(UPLOAD_LOAD_SUCCESS, this).sendToTarget();	  //要求展示。   
					}
		     } catch (Exception e) { 
		    	 e.printStackTrace();
		    	 
		    	 if(loadpage==1){
		    		 toastStr="更新数据失败，请检查网络配置！";
		    		 handler.obtainMessage(UPLOAD_SHOW_TOAST, this).sendToTarget();	//通知程序显示警告框 提示用户。   
		    	 }
		    	 
		    	 handler.obtainMessage(UPLOAD_LOAD_FAIL, this).sendToTarget();	  //要求展示。 
			}
		}
    	
    }
    /**
     * Runs on the load thread, and pagesize is always pageSize.
     */
    public abstract JSONArray getNetData(int pageid,int pagesize);	//返回视图的视图数据。
    public abstract View getViewData(int position, View convertView, ViewGroup parent,JSONArray listData);  

    /**
     * Written by the load thread before it posts the toast message, and read in handler.
     */
    private String toastStr="";
}
