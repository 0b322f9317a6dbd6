/*
 * Runs a traceroute executable through a shell on a worker thread and parses its output into a
 * TracerouteResult holding the target, hop limit, packet size and each hop's IP and delays. Start
 * resets all state, caps the TTL and launches a TracerouteThread, joining it when asked to. That
 * thread resolves the destination, runs the command, passes each output line to Parse, and then
 * logs the result and marks the helper stopped. The caller and the worker share the volatile
 * mStopFlag, mState and mThread. GetResult returns the live result object, which fills in while a
 * run is still going.
 */
package com.quararex.dmplayer.util;

import android.content.Context;
import android.text.TextUtils;

import com.datatests.common.IpUtil;
import com.datatests.common.Logger;
import com.datatests.common.StrUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TracerouteHelper {
	private static final String TAG="TracerouteHelper";
	public enum State
	{
		RUNNING,	
		STOPED,
	}
	/**
	 * One parsed hop line, with one delay_ms entry for each "ms" token whose preceding number
	 * parsed.
	 */
	public static class TracerouteItem
	{
		public TracerouteItem()
		{
			this.ttl=0;
			this.ip="";
			this.delay_ms=new ArrayList<Float>();
		}
		public int ttl;
		public String ip;
		public List<Float> delay_ms;
	}
	/**
	 * The mTraces initializer runs before the constructor body, so the Init call in the
	 * constructor can clear the list without finding it null.
	 */
	public static class TracerouteResult
	{
		public TracerouteResult()
		{
			Init();
		}
		public void Init()
		{
			this.target="";
			this.hops_max=0;
			this.packet_size=0;
			this.mTraces.clear();
		}
		public String target;
		public int hops_max;
		public int packet_size;
		public List<TracerouteItem> mTraces=new ArrayList<TracerouteItem>();
	}
	/**
	 * The defaults set here stand only until Start overwrites all three fields.
	 */
	private class TracerouteParams
	{
		public TracerouteParams()
		{
			Init();
		}
		public void Init()
		{
			this.destination="";
			this.max_ttl=1;
			this.timeout=3;
		}
		public String destination;
		public int max_ttl;
		public int timeout;
	}
	private Context mContext;
	private final int MAX_TTL=255;
	private String mTracerouteFile;
	/**
	 * mState, mStopFlag and mThread are written by one thread and read by the other, so volatile
	 * makes each change visible across threads.
	 */
	private volatile State mState;
	private volatile boolean mStopFlag;
	/**
	 * Names the current run. A superseded worker compares itself against this field and quits
	 * quietly.
	 */
	private volatile TracerouteThread mThread;
	private TracerouteParams mParams;
	private TracerouteResult mResult;
	private String mDestination;
	private StringBuilder terminalResult;
	public TracerouteHelper(Context ctx)
	{
		mContext=ctx;
		mTracerouteFile=DMGlobalData.traceroute_full_path;
		mParams=new TracerouteParams();
		mResult=new TracerouteResult();
		Init();
	}

	/**
	 * mResult is cleared in place rather than replaced, so a reference obtained earlier from
	 * GetResult sees its contents wiped when a new run starts.
	 */
	private void Init()
	{
		mState=State.STOPED;
		mStopFlag=true;
		mParams.Init();
		mResult.Init();
		mDestination="";
		terminalResult=new StringBuilder();
	}
	public TracerouteResult GetResult()
	{
		return mResult;
	}
	public State GetState()
	{
		return mState;
	}
	/**
	 * Only one run at a time: while the stop flag is false, a second call just logs and returns.
	 * max_ttl has an upper cap only; for example, 300 becomes 255, while 0 or a negative value
	 * passes through unchanged.
	 */
	public void Start(String destination, int max_ttl, int timeout, boolean sync)
	{
		if(mStopFlag==false)
		{
			Logger.i(TAG, "Trace already start");
			return;
		}
		Logger.i(TAG, "Trace start.");
		Logger.i(TAG, "destination:"+destination+" max_ttl:"+max_ttl+" timeout:"+timeout);
		Init();
		mStopFlag=false;
		mState=State.RUNNING;
		if(max_ttl>MAX_TTL)
		{
			max_ttl=MAX_TTL;
			Logger.i(TAG, "Max ttl change to default:"+MAX_TTL);
		}
		this.mParams.destination=destination;
		this.mParams.max_ttl=max_ttl;
		this.mParams.timeout=timeout;
		// mThread is set before start() so that the worker's identity checks already match itself.
		TracerouteThread thread=new TracerouteThread();	
		mThread=thread;
		thread.start();
		if(sync)
		{
			try
			{
				thread.join();
			}
			catch(Exception e)
			{
				Logger.e(TAG, e.getMessage());
			}
		}
	}
	private class TracerouteThread extends Thread{

		@Override
		public void run()
		{
			Logger.i(TAG, "Trace thread start...");
			preTrace();
			ExecuteTraceroute();
			// A run that Stop gave up waiting for leaves the result and the state to the newer run.
			if(mThread!=this)
			{
				return;
			}
			Logger.i(TAG, "Trace thread stop.");
			// Clearing the flag and setting the state here lets Start run again and ends the
			// polling loop in Stop.
			showResult();
			mStopFlag=true;
			mState=TracerouteHelper.State.STOPED;
		}
	}
	/**
	 * Sets the flag, then polls every 10 ms for up to 500 ms until the state reads STOPED, and
	 * returns either way. The worker checks the flag only between output lines, so a run blocked
	 * waiting for output can outlast this wait. A later Start then supersedes it through mThread.
	 */
	public void Stop()
	{
		if(mStopFlag)
		{
			Logger.i(TAG, "Trace already stop");
			return;
		}
		Logger.i(TAG, "Wait trace thread stop");
		mStopFlag=true;
		long wait_start=System.currentTimeMillis();
		long wait_time_ms=500;
		while(mState!=State.STOPED){
			if((System.currentTimeMillis()-wait_start)<wait_time_ms)
			{
				try
				{
					Thread.sleep(10);
				}
				catch(Exception e)
				{
					Logger.e(TAG, e.getMessage());
					break;
				}
			}
			else
			{
				break;
			}
		}
		Logger.i(TAG, "Trace thread stoped");
	}

	private void preTrace()
	{
		mDestination=mParams.destination;
		try{
			URL url_t=new URL(mDestination);
			mDestination=url_t.getHost();
			Logger.i(TAG, "Find host from url. dest:"+mDestination);
		}
		catch(Exception e){
			// not a URL: keep the destination as given
		}
		mDestination=IpUtil.GetIpByName(mDestination);
	}
	private boolean ExecuteTraceroute()
	{
		String command=mTracerouteFile+" -m "+mParams.max_ttl+" -q 3 -w "+mParams.timeout+" -z 20 "+shellQuote(mDestination)+"\n";
		Process p=null;
		DataOutputStream dos=null;
		InputStream is=null;
		InputStreamReader isr=null;
		BufferedReader br=null;
		Logger.i(TAG, "command:"+command);
		try{
			// Error output is merged into the same stream, so error text is read, logged and
			// passed to Parse like any other line.
			p=new ProcessBuilder("sh").redirectErrorStream(true).start();
			dos=new DataOutputStream(p.getOutputStream());
			is=p.getInputStream();
			isr=new InputStreamReader(is);
			br=new BufferedReader(isr);
			dos.writeBytes(command);
			dos.flush();
			// Sending exit makes the shell end after the command, so readLine eventually returns
			// null and the loop finishes.
			dos.writeBytes("exit\n");
			dos.flush();
			String line="";
			Logger.i(TAG, "call back information");
			while(!mStopFlag){
				if((line=br.readLine())==null || mThread!=Thread.currentThread())
				{
					break;
				}
				terminalResult.append(line+"\n");
				Parse(line);
				Logger.i(TAG, "Execute Traceroute line:"+line);
			}
		}
		catch(Exception e)
		{		
			Logger.e(TAG, e.getMessage());
		}
		finally{
			if(p!=null)
			{
				p.destroy();
			}
		}
		return true;
	}
	/**
	 * Wraps the argument in single quotes and turns each ' into '\''; for example, a'b becomes
	 * 'a'\''b'. A null argument becomes the text 'null'.
	 */
	private static String shellQuote(String arg)
	{
		return "'"+String.valueOf(arg).replace("'", "'\\''")+"'";
	}
	private void Parse(String line)
	{	
		line=line.trim();
		if(line.contains("traceroute")){
			mResult.target=parseIp(line);
			String hopsMaxStr=matchString(line,"\\d+ hops max");
			hopsMaxStr=split(hopsMaxStr," ",1,0);
			if(TextUtils.isEmpty(hopsMaxStr)==false)
				mResult.hops_max=Integer.valueOf(hopsMaxStr);
			String packageSizeStr=matchString(line,"\\d+ byte packets");
			packageSizeStr=split(packageSizeStr," ",1,0);
			if(TextUtils.isEmpty(packageSizeStr)==false)
				mResult.packet_size=Integer.valueOf(packageSizeStr);
		}
		else{
			String[] line_items=line.split(" ");
			if(line_items.length>=4 && StrUtil.isInteger(line_items[0]))
			{
				TracerouteItem trace_item=new TracerouteItem();
				trace_item.ttl=Integer.parseInt(line_items[0]);
				trace_item.ip=parseIp(line_items[3]);
				for(int i=4;i<line_items.length;i++)
				{
					if(StrUtil.isNullOrEmpty(line_items[i]))
					{
						continue;
					}
					if(line_items[i].equals("ms"))
					{
						float delay;
						try{
							delay=Float.parseFloat(line_items[i-1]);
							trace_item.delay_ms.add(delay);
						}
						catch(Exception e){
							Logger.i(TAG, "Parse delay failed. delay:"+line_items[i-1]);
						}
					}
				}

				mResult.mTraces.add(trace_item);
			}
			else{
				Logger.i(TAG, "Wrong traceroute info. line:"+line);
			}
		}
	}
	/**
	 * Takes the text between the first "(" and the first ")", or returns "" when there is no "(".
	 */
	private String parseIp(String line)
	{
		String ip="";
		if(line.contains("(")){
			int indexOpen=line.indexOf("(");
			int indexClose=line.indexOf(")");
			ip=line.substring(indexOpen+1, indexClose);
		}
		return ip;
	}
	/**
	 * Returns the first match of the pattern, or "" when nothing matches.
	 */
	private String matchString(String line,String patternStr)
	{
		String value="";
		Pattern pattern=Pattern.compile(patternStr);
		Matcher matcher=pattern.matcher(line);
		if(matcher.find())
		{
			value=matcher.group();
		}
		return value;
	}
	/**
	 * Returns arr[index] when the split gives at least minSize pieces, else "". For example, "30
	 * hops max" with minSize 1 and index 0 gives "30".
	 */
	private String split(String str,String separator,int minSize,int index){
		String result="";
		if(TextUtils.isEmpty(str)==false)
		{
			String[] arr=str.split(separator);
			if(arr.length>=minSize)
				result=arr[index];
		}
		return result;
	}
	private void showResult()
	{
		Logger.i(TAG, "terminal result:"+terminalResult.toString());
		
		Logger.i(TAG, "target:"+mResult.target+" hops_max:"+mResult.hops_max+
				" packet_size:"+mResult.packet_size);
		for(TracerouteItem container:mResult.mTraces)
		{
			String delay_str="";
			for(Float delay:container.delay_ms)
			{
				delay_str=delay_str+" "+delay+"ms";
			}
			Logger.i(TAG, "ttl:"+container.ttl+" ip:"+container.ip+
					" delay:"+delay_str);
		}
	}
}
