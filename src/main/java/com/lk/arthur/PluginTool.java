package com.lk.arthur;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.util.Log;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PluginTool 
{
	private Activity mActivity; 
	private int m_FontResult = 0;
	private Vibrator m_Vibrator;
	/**
	 * Index 0 is empty because CheckFont returns 0 on success; indices 1 to 5 match its error
	 * codes.
	 */
	public String[] errorInfoStrings = new String[]{"", 
					"SD卡无法访问，游戏将退出!",
					"拷贝字体文件失败!",
					"创建文件夹失败!",
					"创建游戏数据异常!",
					"您的手机SD卡至少需要20M空间才能进行游戏!"};
	public String alertTitle = "错误";
	public String okBtnLabel = "确定";
	
	/**
	 * InfoNumber must be 0 to 5; any other index throws ArrayIndexOutOfBoundsException.
	 */
	public void SetInfoString(int InfoNumber, String NewInfo)
	{
		errorInfoStrings[InfoNumber] = NewInfo;
	}
	
	private DownReceiver dynamicReceiver = null;
	public void CreateService()
	{
		Log.d("Unity", "begin create service");
		
		Intent i = new Intent();
		i.setClass(UnityPlayer.currentActivity, CheckSerivice.class);
		UnityPlayer.currentActivity.startService(i);
		
		IntentFilter filter = new IntentFilter();
        filter.addAction("com.lk.downinfo");
        // Registered once, on the application, so a second call adds no receiver and no activity is held
        if(dynamicReceiver == null)
        {
        	dynamicReceiver = new DownReceiver();
        	UnityPlayer.currentActivity.getApplicationContext().registerReceiver(dynamicReceiver, filter);
        }
	}
	
	public boolean Init()
	{
		mActivity = UnityPlayer.currentActivity;
		m_Vibrator = (Vibrator)mActivity.getApplication().getSystemService(android.app.Service.VIBRATOR_SERVICE);  
		// Init must run before the methods that use mActivity, which they dereference.
		m_FontResult = CheckFont("/lkmobile/msyh");
		if(m_FontResult != 0)
		{
			// The dialog is built on the UI thread, and pressing OK exits the process.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable(){ 
                @Override 
                public void run() { 
                	new AlertDialog.Builder(mActivity).setTitle(alertTitle)
					.setMessage(errorInfoStrings[m_FontResult]).setPositiveButton(okBtnLabel, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							System.exit(0);
						}
					}).show();
                    } 
            });
			// Returns at once; the dialog appears later.
			return false;
		}
		
		return true;
	}
	
	public boolean IsLinekong()
	{
		// 获得所有的安装包
		List<PackageInfo> packages = UnityPlayer.currentActivity.getPackageManager().getInstalledPackages(0); 

		for(int i = 0; i < packages.size(); ++i)
		{  
		   PackageInfo packageInfo = packages.get(i);
		   if(packageInfo.packageName.equals("com.lk.arthur"))
		   {
			   // 判断应用包名是否相同
			   return true;
		   }
		}
		
		return false;   
	}
	
	public boolean HasViberator()
	{
		return m_Vibrator != null;
	}
	
	// screen options
	public void EnableLockScreen()
	{
		if(mActivity != null)
		{
	        Log.d("Unity", "EnableLockScreen");
	        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	// hit vibrate
	public void Hit()
	{
		if(m_Vibrator != null)
		{
	        // Starts at once, vibrates for 50 ms and, with repeat -1, plays once.
	        long[] pattern = {0, 50};
	        m_Vibrator.vibrate(pattern, -1);
		}
	}
	public void HitHard()
	{
		if(m_Vibrator != null)
		{
	        long[] pattern = {0, 80};
	        m_Vibrator.vibrate(pattern, -1);
		}
	}
	
	public int GetFontResult()
	{
		return m_FontResult; 
	}
	
	private String GetErrorStack(Exception e)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}
	
	/**
	 * Bytes available to apps, e.g. 2000 blocks × 4096 bytes = 8,192,000.
	 */
	private long GetSDFreeSize(String cardPath)
	{
		StatFs statfs = new StatFs(cardPath); 
	   //获取每个Block的SIZE
		long nBlocSize = statfs.getBlockSize(); 
           
	  //获取可供程序使用的Block的数量
		long nAvailaBlock = statfs.getAvailableBlocks();
         
	 //计算 SDCard 剩余大小(字节)
		return nAvailaBlock * nBlocSize;
	}
	
	public int CheckFont(String fontname)
	{
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		{
			return 1; 
		}
		else
		{			  
			try
			{			
				// 取得sdcard文件路径
				File SDFile = Environment.getExternalStorageDirectory();
				
				// 获得保存字体文件目录
				String fontfolder = SDFile + fontname.substring(0, fontname.lastIndexOf(File.separator));
	       		// For "/lkmobile/msyh" the folder is the external storage root plus "/lkmobile".
	       		// fontname must contain a separator; otherwise substring receives -1 and throws an
	       		// exception that is not caught here.
	       		File destFolder = new File(fontfolder);
	    		if( !destFolder.exists())
	    		{
	    		    if(!destFolder.mkdirs())
	    		    	return 3; // 创建文件夹失败
	    		}

				String sdPath = SDFile + fontname;
	
				// Only existence is checked: the pieces are joined into a ".tmp" file that takes
				// this name only once it is whole, so a copy that failed midway leaves no font here.
				File DestFile = new File(sdPath);  
				// if the font file is not exist, copy it
				if(!DestFile.exists()) 
				{
					// 如果空间少于8M，提示不能玩
					if(GetSDFreeSize(SDFile.getPath()) < 8*1024*1024)
						return 5;
					// 创建字体文件
					FileOutputStream fos = new FileOutputStream(sdPath + ".tmp");   
		            byte[] buffer = new byte[1024*1024];
		            int count = 0;
		            String assetnameString;
		            // 拷贝msyh0 到 msyh6
		            for(int i = 0; i < 7; i++)
		            {
		            	// Assets msyh0 through msyh6 are appended in that order into one file, so
		            	// their order is significant.
		            	assetnameString = "msyh" + i;
		     	        InputStream is = mActivity.getResources().getAssets().open(assetnameString); 
						while ((count = is.read(buffer)) > 0) 
						{   
						    fos.write(buffer, 0, count);
						} 
						is.close();
		            }
		            fos.close();
		            if(!new File(sdPath + ".tmp").renameTo(DestFile))
		            	return 4;
				}
				// Codes: 0 ok, 1 storage not mounted, 2 file not found, 3 mkdirs failed, 4 other
				// I/O error, 5 less than 8 MB free. They index errorInfoStrings.
				return 0;
			}
			catch (FileNotFoundException e)
			{
				errorString = GetErrorStack(e);
				return 2; // 拷贝字体文件失败
			}
			catch (IOException e)
	         {
				 errorString = GetErrorStack(e);
	             return 4; // 创建游戏数据异常
	         } 
		}    
	}
	
	/**
	 * Copy state: filled by BeginCopyDataFile, advanced by CopyAFile, emptied by EndCopyDataFile.
	 */
	List<String> mCopyFiles = new ArrayList<String>(128);
	List<String> mCopyFolders = new ArrayList<String>(128);
	int mCurrCopy = 0;
	
	// 返回文件总个数,如果不存在，返回0
	public int BeginCopyDataFile(String srcPath, String destPath)
	{
		// Reads srcPath/dirs.txt and srcPath/files.txt, one path per line. The lists are appended
		// to, not cleared.
		int number = GetDataFiles(srcPath);
		// Sorting puts the chunks of a split file next to each other (name.0, name.1, ...), which
		// CopyAFile depends on. The sort is by string, so name.10 comes before name.2; CopyAFile
		// joins the chunks by their number, not in this order.
		Collections.sort(mCopyFiles);
		MakeDestFolder(destPath);
		return number;
	}
	
	public boolean DataExist(String srcPath)
	{
		Log.d("cm", "check data" + srcPath);
		// 检查该目录下是否有文件
		try {
			// A missing asset folder lists as empty, so both cases return false.
			String files[] = mActivity.getResources().getAssets().list(srcPath );
			if(files.length == 0)
				return false;
			else
				return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public boolean FileExist(String srcPath)
	{
		try 
		{
			InputStream is = mActivity.getResources().getAssets().open(srcPath);
			is.close();
			return true;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	private int GetDataFile(String srcPath, List<String> outData)
	{
		InputStream is;
		try 
		{
			is = mActivity.getResources().getAssets().open(srcPath);
			BufferedReader bf = new BufferedReader(new InputStreamReader(is));   
            for(String s = bf.readLine();s != null;s = bf.readLine())   
            	outData.add(s);
            
            bf.close();
            is.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			// Lines read before the failure stay in outData.
			return 0;
		}
		return outData.size();
	}
	
	private int GetDataFiles(String srcPath)
	{
		GetDataFile( srcPath + "/dirs.txt", mCopyFolders);
		return GetDataFile( srcPath + "/files.txt", mCopyFiles);
	}
	
	private void MakeDestFolder(String destPath)
	{
		String folder;
		File f;
		for(int i = 0 ; i < mCopyFolders.size(); ++i)
		{
			folder = mCopyFolders.get(i);
			// There is no separator between the parts, so entries must begin with "/" or destPath
			// must end with one.
			f = new File(destPath + folder);
			if(!f.exists())
				f.mkdirs();
		}
	}
	
	String errorString;
	public int CopyAFile(String destPath)
	{
		// mCurrCopy must be below mCopyFiles.size(); get throws otherwise.
		String file = mCopyFiles.get(mCurrCopy);
		// check for multi-file
		int nCopyNum = 0;
		if(file.endsWith(".0"))
		{
			String realname = file.substring(0, file.length() - 2);
			// Create the stream file, we will write the blocks into this file
			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream(destPath + realname);
				int backnum = 1;
				// while the file is the first or the origin file exist, then we copy it
				while(true)
				{
					// A chunk that fails to copy throws, and the whole file returns -1.
					CopyIntoFile(file, fos);
					
					// move to next file
					++mCurrCopy;
					++nCopyNum;
					
					// get next file's name
					try
					{
						// if the last block was already copied, we will get a exception
						InputStream is = mActivity.getResources().getAssets().open(realname + "." + backnum);
						// Opening realname.N only probes whether that chunk exists; when it fails
						// the loop ends. That chunk is copied next, and the cursor moves past one
						// more entry of the sorted list.
						is.close();
						file = realname + "." + backnum;
						++backnum;
					}
					catch(IOException e)
					{
						e.printStackTrace();
						break;
					}
				}
				
				fos.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				try { if(fos != null) fos.close(); } catch (IOException e2) { }
				// Returns -1, but mCurrCopy may already have moved past some chunks.
				nCopyNum = -1;
			}
		}
		else
		{
			// just do one file copy; one that fails returns -1, as a split file does
			nCopyNum = CopyFile(mCopyFiles.get(mCurrCopy), destPath + mCopyFiles.get(mCurrCopy)) ? 1 : -1;
			++mCurrCopy;
		}

		// Returns how many list entries were consumed. For example, a.0, a.1 and a.2 return 3 and
		// move the cursor by 3. The caller compares the running total with the count from
		// BeginCopyDataFile.
		return nCopyNum;
	}
	
	private void CopyIntoFile(String srcFile, FileOutputStream stream) throws IOException
	{
		try 
		{
			byte[] buffer = new byte[1024*1024];
			int count = 0;
	        InputStream is = mActivity.getResources().getAssets().open(srcFile);
	        
			while ((count = is.read(buffer)) > 0) 
			{   
			    stream.write(buffer, 0, count);
			} 
			
			is.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}
	
	private boolean CopyFile(String srcFile, String destFile)
	{
		FileOutputStream fos = null;
		InputStream is = null;
		try 
		{
			fos = new FileOutputStream(destFile);
	          
			byte[] buffer = new byte[1024*1024];
			int count = 0;
	        is = mActivity.getResources().getAssets().open(srcFile);
	        
			while ((count = is.read(buffer)) > 0) 
			{   
			    fos.write(buffer, 0, count);
			} 
			
			is.close();
			fos.close();
			return true;
		}
		catch (Exception e)
		{
			Log.d("cm", e.toString());
			try { if(is != null) is.close(); if(fos != null) fos.close(); } catch (IOException e2) { }
			return false;
		}
	}
	
	public void EndCopyDataFile()
	{
		// emptied, not dropped, so a later BeginCopyDataFile starts a new copy
		mCopyFiles.clear();
		mCopyFolders.clear();
		mCurrCopy = 0;
	}
	
	public void InstallApk(String file)
	{
		Intent install = new Intent(); 
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		install.setAction(Intent.ACTION_VIEW); 
		install.setDataAndType(Uri.fromFile(new File(file)), "application/vnd.android.package-archive"); 
		mActivity.startActivity(install);
	}
	
	public String GetMacAddress()
	{
	    String macAddress = "";
	    WifiManager wifiMgr = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE); 
	    WifiInfo info = (null == wifiMgr ? null : wifiMgr.getConnectionInfo());
	    if (null != info) 
	    {
	        // Returns "" when the WifiManager or the connection info is null.
	        macAddress = info.getMacAddress().replace(":", "").toUpperCase();
	    }
	    return macAddress;
	}
}
