/*
 * Wraps a native device SDK, spread over four shared libraries, in a lazily created singleton that
 * Android code calls through public instance methods. Most of these methods pass their arguments
 * straight to a private static native twin; a few replace null strings with "" or add a Class
 * object first. Devices are addressed by int login handles. Searches, playback, downloads,
 * upgrades, disk formats and voice sessions hand back long handles that the matching next, stop or
 * close methods take. Native code calls back into the instance: frames, talk data, exceptions and
 * alarms are handed to the single PlayerCallback set through SetCallback, and liveCallBack keeps
 * the latest audio format and video encode type as state shared by all streams.
 */
package com.sdk.interfance;

import android.content.Context;

import com.sdk.interfance.SdkStructs.BitmapInfoHeader;
import com.sdk.interfance.SdkStructs.FrameInfo;
import com.sdk.interfance.SdkStructs.NetworkConfig;
import com.sdk.interfance.SdkStructs.PresetDwell;
import com.sdk.interfance.SdkStructs.SelectionRegion;
import com.sdk.interfance.SdkStructs.WaveFormatEx;
import com.sdk.interfance.model.AlarmAVD;
import com.sdk.interfance.model.AlarmBase;
import com.sdk.interfance.model.AlarmDiskFull;
import com.sdk.interfance.model.AlarmFaceCapture;
import com.sdk.interfance.model.AlarmFaceMatch;
import com.sdk.interfance.model.AlarmFaceMatchIPC;
import com.sdk.interfance.model.AlarmInput;
import com.sdk.interfance.model.AlarmIntrusion;
import com.sdk.interfance.model.AlarmLineCross;
import com.sdk.interfance.model.AlarmMotion;
import com.sdk.interfance.model.AlarmPeopleCount;
import com.sdk.interfance.model.AlarmSmartEvent;
import com.sdk.interfance.model.AlarmVFD;
import com.sdk.interfance.model.SmartSubscription;

import java.io.IOException;

public class nvrsdk {
	private native static boolean init(Object obj,Object obj1,Object obj2);
	private native static boolean cleanup();
	private native static int getLastError();
	/**
	 * Returns the login result as raw bytes, which this class never parses. The Integer is passed
	 * to native code as a separate argument.
	 */
	private native static byte[] loginEx(String ip,int port,String username,String Password,int timeOut,String nAddressDevice,Integer ret);
	private native static boolean logout(int loginHandle);
	private native static byte[] getDeviceTypeName(int loginHandel);
	private native static long findRecDate(int loginHandel);
	private native static RecordFile findNextRecDate(long findRecHandle);
	private native static boolean findRecDateClose(long findRecHandle);
	private native static RecordFile findNextTime(long findTimeHandle);
	private native static boolean findTimeClose(long findTimeHandle);
	private native static long findFile(int login,long hLoginEvent,int [] pDate, int [] pTime);
	private native static RecordFile findNextFile(long pFile);
	private native static boolean findClose(long pFile);
	private native static long findEventInfo(int login,int eventtype,long hLogin,int [] pCheckTime,int[] endCheckTime);
	private native static RecordSearchParam findNextEventInfo(long pFileInfo);
	private native static boolean findEventInfoClose(long pFileInfo);
	private native static long findEvent(int loginHandle,long hLoginEvent,int recodeType,int[] pCheckTime,int[] endCheckTime);
	private native static RecordFile findNextEvent(long pFileHandle);
	private native static boolean findEventClose(long pFileHandle);
	private native static long findTime(int loginHandle,long hLogin,int [] pDate, int [] pTime);
	private native static boolean ptzControl(long HandlerPtzFlag,int Ptzcommand,int nStopFlag);
	private native static boolean modifyDeviceNetInfo(NetworkConfig networkConfig);
	private native static boolean ptzControlOther(int login,int nChannelEx,int Ptzcommand,int nStopFlag);
	private native static boolean ptzPreset(long handlerPtzPreset,int nPTZAction, int nIndexPoint);
	private native static boolean ptzPresetOther(int loginHandle,int channel,int nPTZAction, int nIndexPoint);
	private native static boolean ptzSetCruise(long handlerPtzSetCruise,byte bIndexCruise,PresetDwell[] pPresetDwell,int nPresetCount);
	private native static boolean ptzSetCruiseOther(int loginHandle,long hPlayEvent,byte bIndexCruise,PresetDwell[] pPresetDwell,int nPresetCount);
	private native static boolean ptzCruise(long handlerPtzCruise,int nPTZAction,int nPTZPara);
	private native static boolean ptzCruiseOther(int loginHandle,long hPlayEvent,int nPTZAction,int nPTZPara);
	private native static boolean ptzTrack(long handlerPtzTrack,int nPTZAction);
	private native static boolean ptzTrackOther(int loginHandle,int channel, int nPTZAction);
	private native static boolean ptzAutoScan(long handlerPtzScan,int nPTZAction,int nPTZPara,boolean bLeftRight);
	private native static boolean ptzAutoScanOther(int loginHandle,long hPlayEvent,int nPTZAction);
	private native static boolean shutDownDVR(int loginHandle);
	private native static boolean rebootDVR(int logHandle);
	private native static long livePlay(int loginHandle,int channelNO,int mediaType);
	private native static boolean stopLivePlay(long playHandle);
	private native static boolean getConfigFile(int iLogin,String path);
	private native static boolean setConfigFile(int iLogin,String path);
	private native static long playBackByTime(int loginHandle,int[] begintime,int channelNo, int[] endtime,int[] osdtime);
	private native static long playBackByTimeEx(int loginHandle,int[] begintime,int channelNo, int[] endtime,int[] osdtime,boolean bFormat);
	private native static boolean stopPlayBack(long playHandle);
	private  static native long getFileByTime(int loginHandle, long lPlayHandle,int[] tmSart, int[] tmEnd, String sFileName);
	private native static long getFileByTimeEx(int iLogin,long lFileHandle,int [] tmStart,int [] tmEnd,String sFileName,boolean bFormat);
	private native static LogRecord findNextLog(long lFileHandle);
	private native static boolean findLogClose(long lFileHandle);
	private native static boolean stopGetFile(long lFileHandle);
	private native static boolean playBackControl(long playBackHandle,int controlCommand,long inValue);
	private native static boolean playBackSaveData(long playHandle, long iPlayBackHandle, String filename);
	private native static boolean stopPlayBackSave(long playHandle, long iPlayBackHandle);
	private native static int getDownloadPos(long lFileHanle);
	private native static int [] getPlayBackOsdTime(long iPlayBackHandle);
	private native static long setupAlarmChan(int devicetype);
	private native static boolean setReconnect(int nTime,boolean bEnable );
	private native static boolean saveLiveData(long playhandle, String fileName);
	private native static boolean stopSaveLiveData(long playhandle);
	private native static byte[] getDVRConfig(int iLogin,int CommandID, int nChannel, int nSendLen, Integer pError, boolean bEx);
	private native static boolean saveConfig(int loginHandle);
	private native static boolean restoreConfig(int loginHandle);
	private native static boolean setDVRConfig(int iLogin, int CommandID, int arg, byte[] lpInbuffer, int dwInSize);
	private native static boolean deleteRecFile(int loginHandle,RecordFile[] recordFile,int filesize);
	private native static byte[] getAlarmStatus(int loginHandle);
	private native static boolean lockFile(int loginHandle,RecordFile[] recordFile,int filesize);
	private native static boolean unlockFile(int loginHandle,RecordFile[] recordFile,int filesize);
	private native static boolean ptzControl3D(long handlerPtCtrl,int nChannelID, SelectionRegion realRange);
	private native static long upgrade(int iLogin,String filePathName);
	private native static int getUpgradeState(long iUpgradeHandle);
	private native static int getUpgradeProgress(long lUpgradeHandle);
	private native static long enterDVRConfig(int loginHandle);
	private native static boolean exitDVRConfig(int nConfigHandle);
	private native static boolean closeUpgradeHandle( long iUpgradeHandle);
	private native static boolean closeAlarmChan(long iAlarmHandle);
	private native static boolean startDVRRecord( int iLogin, long lPlayHandle,long lChannelNum);
	private native static boolean stopDVRRecord( int iLogin,long lPlayHandle);
	private native static String getDeviceTime(int iLogin);
	private native static boolean changTime(int iLogin, long lSystemTime);
	private native static byte[] getDeviceInfo(int loginHandle);	
	private native static long startVoiceComMR(int iLogin,boolean bNeedCBNoEncData);
	private native static long startVoiceCom(int iLogin,boolean bNeedCBNoEncData);
	private native static boolean stopVoiceCom( long iVoiceComHandle);
	private native static long initAudioEncoder(byte[] lpInBuf,long lInBufLen);
	private native static void releaseAudioEncoder(long iAudioEncoderHandle);
	private native static byte[] encodeAudioFrame(long iAudioEncoderHandle,byte[] lpInBuf,long lPCMLen,Integer outBufLen);
	private native static long initAudioDecoder(byte lpInBuf[],long lInBufLen);
	private native static void releaseAudioDecoder(long iAudioDecoderHandle);
	private native static byte[] decodeAudioFrame(long iAudioDecoderHandle,byte lpInBuf[],long lInBufLen,Integer outlen);
	private native static boolean voiceComSendData(long iVoiceComHandle,byte []inBuff,int inLen);
	private native static boolean setPlayDataCallBack(String targetclass);
	private native static boolean setLiveDataCallBack(String targetclass);
	private native static boolean makeKeyFrame(int iLogin,long playhandle);
	private native static int[] getVideoEffect(int iLogin,long playhandle);
	private native static boolean setVideoEffect(int iLogin,long playhandle,int brightness,int contrast,int saturation,int hue);
	private native static ParamRange[] getVideoEffect_Ex(int iLogin,long playhandle);
	private native static boolean saveVideoEffect(int iLogin,long playhandle,int brightness,int contrast,int saturation,int hue);
	private native static long searchDevice(int iSearchPort);
	private native static long setRegisterPort(int iRegisterPort );
	private native static boolean setRegisterCallback(String targetclass );
	private native static int getSDKVersion();
	private native static int getSDKBuildVersion();
	private native static String getErrorMsg(Integer errorcode);
	private native static int getPTZCameraType(int iLogin );
	private native static byte[] getPTZConfig(int iLogin, int iChannel, int iType, int iParam);
	private native static boolean makeKeyFrameSub(int iLogin,long handGetVideoEffectl );
	private native static boolean setDeviceManualAlarm(int iLogin, boolean bAlarm);
	private native static boolean setDVRMessCallBack(String sClass);
	private native static boolean setLogToFile(boolean bLogEnable,String strLogDir, boolean bAutoDel );
	private native static long formatDisk(int iLogin, int dwDiskNumber);
	private native static int[] getFormatProgress(long iFormatHandle);
	private native static boolean closeFormatHandle(long iFormatHandle);
	private native static byte[] getDVRConfigSubStreamEncodeInfo(int iLogin, int nChannel);
	private native static boolean setDVRConfigSubStreamEncodeInfo(int iLogin, int nChannel,byte[] pbuffer );
	private native static int[] getDefaultVideoEffect(int iDecDispPort);
	private native static long findDisk(int iLogin );
	
	private native static byte[] getNextDiskInfo(long iFileHandle);
	private native static byte[] getAudioInfo(long iFileHandle);
	private native static boolean setDeviceManualAlarms(int iLogin,int [] iAlarmType,int [] iChannel,int nCount,boolean bAlarm);
	private native static long findDVRLog(int iLogIN,int dwLogType, int [] tmstart,int [] tmend );
	private native static void formatTime(long lTime, int [] tmOut);
	private native static boolean setPlayerBufNumber(long iPlayBackHandle,int iBufNumber );
	/**
	 * The one shared instance. It stays null until the first getInstance call, and Cleanup sets it
	 * back to null.
	 */
	private static nvrsdk mNVRSDK=null;
	private static native byte[] getDVRConfigSubStreamEncodeInfoEx( int iLogin, int nChannel);
	private static native byte[] getCHDeviceStatus( int iLogin, Integer pError);
	private native static boolean setConnectTime(int iLoginTimeOutMillis, int iAttempTimes);
	private native static byte[] getDeviceIPCInfo( int iLoginID, Integer pError);
	private native static byte[] getSupportPtzList(int iLoginID);
	private native static String ApiInterface( int iType, String nodePath, String inJsonStr);
	private native static ChannelInfo[] supportFishEye(Class  class1, int iLoginID, int iChannelID);
	private native static SmartSubscription SmartSubscrib( Class  class1, int iLoginID, int iChannelID, int subscrib);
	private native static int UnSmartSubscrib(int iLoginID, int iChannelID, int subscrib, String config);
	/**
	 * Takes fourteen Class objects by position. The constructor's call fixes which model class
	 * sits in which slot, so reordering either side changes what each slot means.
	 */
	private native static void setAlarmClsRef(Class  class1, Class  class2, Class  class3, Class  class4,
													Class  class5, Class  class6, Class  class7, Class  class8, Class  class9, 
													Class  class10, Class  class11, Class  class12, Class  class13, Class class14);

	/**
	 * The only public native method, and it is static, so it can be called without getInstance.
	 * Such a call runs without the init call that the constructor makes.
	 */
	public static native byte[] login(String url, int port, String username, String password, Integer err);

	static {
		// Runs once, when the class is first initialized, before any native method or getInstance
		// can run. If a library is missing, UnsatisfiedLinkError escapes class initialization, and
		// every later use of the class then fails with NoClassDefFoundError.
		System.loadLibrary("H264Decode");
		System.loadLibrary("AudioCodec");
		System.loadLibrary("Recorder");
		System.loadLibrary("nvrsdk");
	}
	
	/**
	 * AUDIO_FORMAT_G711 and AUDIO_FORMAT_ADPCM are compared against WaveFormatEx.wFormatTag in
	 * liveCallBack to choose the encode mode reported with audio frames.
	 */
	static public final int AUDIO_FORMAT_G711=6;
	static public final int AUDIO_FORMAT_ADPCM=17;
	static public final int CODEC_AUDIO_G711a=101;
	/**
	 * liveCallBack reports this value as the encode mode when the recorded audio format is ADPCM
	 * (tag 17).
	 */
	static public final int CODEC_AUDIO_PCM=100;

	/**
	 * The single listener for all events from native code. Every dispatch method checks it for
	 * null and silently drops the event while it is unset.
	 */
	private PlayerCallback mNVRSDKCallback = null;
	long m_iLoginID = 0;
	private int m_ID = 0;
	/**
	 * Replaced by each audio format frame (type 6) from any live handle, so with several streams
	 * open, audio from all of them is reported under the most recent format.
	 */
	private WaveFormatEx m_AudioFormat = null;	//音频编码格式
	/**
	 * Stays 0 until the first video format frame (type 5) arrives; after that it holds the result
	 * of JudgeVideoEncodeType. It is shared across all handles in the same way as m_AudioFormat.
	 */
	private int m_iVideoEncodeType = 0;	// 视频编码类型
	
	//DoInitSDK
	public static synchronized nvrsdk getInstance(Context context) {
		if (mNVRSDK==null)
		{
			mNVRSDK=new nvrsdk(context);
		}
		return mNVRSDK;
	}
	private nvrsdk(Context context) {
		// The result of init is only printed. The instance is still built and returned when init
		// fails, and every false result prints the same "Permission denied" message.
		if (init(context,new FrameInfo(),this))
		{
			System.out.println("----------init sdk success----------");
		}
		else
		{
			System.out.println("----------init sdk fail,Permission denied----------");
		}
		// Registers the alarm model classes, whatever init returned.
		setAlarmClsRef(AlarmBase.class, AlarmFaceMatchIPC.class, AlarmVFD.class, AlarmIntrusion.class, AlarmLineCross.class, AlarmMotion.class, AlarmDiskFull.class, AlarmInput.class,
						SmartSubscription.class, AlarmSmartEvent.class, AlarmAVD.class, AlarmFaceCapture.class, AlarmFaceMatch.class, AlarmPeopleCount.class);
	}
	
	/**
	 * Returns a constant without calling native code. The first call still triggers class
	 * initialization, which loads the libraries.
	 */
	static public String test(){
		return "test";
	}
	
	/**
	 * Clears the singleton even when the native cleanup returns false. The next getInstance then
	 * builds a fresh instance and runs init again, while references callers already hold keep
	 * pointing at the old object.
	 */
	public boolean Cleanup(){
		boolean ReturnValue=cleanup();
		mNVRSDK=null;
		return ReturnValue;
	}
	
	/**
	 * SetReconnect and SetConnectTime forward their timing values unchanged; any range checks
	 * happen, if at all, in native code.
	 */
	public boolean SetReconnect(int nTime, boolean bEnable){
		return setReconnect(nTime, bEnable);
	}
	
	public boolean SetConnectTime(int iLoginTimeOutMillis, int iAttempTimes){
		return setConnectTime(iLoginTimeOutMillis, iAttempTimes);
	}
	
	/**
	 * Returns a long alarm-channel handle, which is what CloseAlarmChan takes.
	 */
	public long SetupAlarmChan(int iLoginID){
		return setupAlarmChan(iLoginID);
	}
	
	public boolean CloseAlarmChan(long iAlarmHandle){
		return closeAlarmChan(iAlarmHandle);
	}
	
	/**
	 * GetDeviceTime returns the device time as a String. ChangTime takes a long instead, and
	 * FormatTime returns nothing, so its output can only come back through the tmOut array.
	 */
	public String GetDeviceTime(int loginHandle) {
		return getDeviceTime(loginHandle);
	}
	
	public boolean ChangTime(int iLoginID, long lSystemTime) {
		return changTime(iLoginID, lSystemTime);
	}

	public void FormatTime(long lTime, int[] tmOut) {
		formatTime(lTime, tmOut);
	}

	/**
	 * InterfaceType is passed to the native nAddressDevice parameter. The Integer ret goes through
	 * as the same object.
	 */
	public byte[] LoginEx(String url, int port, String username, String password, int Timeout, String InterfaceType, Integer ret){
		return loginEx(url,port,username,password,Timeout,InterfaceType,ret);
	}

	public int GetLastError()
	{
		return getLastError();
	}

	public String GetErrorMsg(Integer errorcode)
	{
		return getErrorMsg(errorcode);
	}

	public boolean Logout(int iLoginHandle){
		return logout(iLoginHandle);
	}

	/**
	 * FindRecDate returns a long handle. FindNextRecDate takes it to return one RecordFile per
	 * call, and FindRecDateClose takes it at the end.
	 */
	public long FindRecDate(int iLoginHandle) {
		return findRecDate(iLoginHandle);
	}

	public boolean FindRecDateClose(long iFileInfo){
		return findRecDateClose(iFileInfo);
	}
	
	public RecordFile FindNextRecDate(long iFileInfo){
		return findNextRecDate(iFileInfo);
	}
	
	/**
	 * Same open, next, close pattern as FindRecDate, using FindNextTime and FindTimeClose, with
	 * start and end times given as int arrays.
	 */
	public long FindTime(int iLoginHandle,long loginEvent,int[] tmStart,int[] tmEnd){
		return findTime(iLoginHandle,loginEvent,tmStart,tmEnd);
	}
	public boolean FindTimeClose(long iFileInfo){
		return findTimeClose(iFileInfo);
	}

	public RecordFile FindNextTime(long iFileInfo){
		return findNextTime(iFileInfo);
	}
	
	/**
	 * The argument order is login, loginEvent, then type. FindEventInfo below takes login, type,
	 * then loginEvent, so the two calls are not interchangeable.
	 */
	public long FindEvent(int iLoginHandle,long loginEvent,int eFileType,int [] struStartTime,int [] struStopTime ) {
		return findEvent(iLoginHandle,loginEvent,eFileType,struStartTime,struStopTime );
	}

	public RecordFile FindNextEvent(long iFileHandle) {
		return findNextEvent( iFileHandle);
	}
	
	/**
	 * Its handle is read with FindNextEventInfo, which returns RecordSearchParam rather than
	 * RecordFile, and is released with FindEventInfoClose.
	 */
	public long FindEventInfo(int iLoginHandle, int iEventType, long loginEvent, int [] lStartTime, int [] lSopTime) {
		return findEventInfo(iLoginHandle,iEventType,loginEvent,lStartTime,lSopTime);
	}
	
	public RecordSearchParam FindNextEventInfo(long iFileHandle) {
		return findNextEventInfo( iFileHandle);
	}
	
	public boolean FindEventInfoClose(long iFileInfo){
		return findEventInfoClose(iFileInfo);
	}
	
	/**
	 * FindFile's handle goes to FindNextFile and FindClose. FindEvent's handle is closed with
	 * FindEventClose, not FindClose.
	 */
	public long FindFile(int iLoginHandle,long loginEvent,int [] struStartTime,int [] struStopTime) {
		return findFile(iLoginHandle,loginEvent,struStartTime,struStopTime);
	}
	
	public RecordFile FindNextFile(long iFileHandle) {
		return findNextFile(iFileHandle);
	}
	
	public boolean FindClose(long iFileInfo){
		return findClose(iFileInfo);
	}
	
	public boolean FindEventClose(long iFileInfo){
		return findEventClose(iFileInfo);
	}
	
	/**
	 * FindDVRLog returns a long whose records FindNextLog returns as LogRecord objects, one per
	 * call, until FindLogClose takes the same long.
	 */
	public long FindDVRLog(int iLoginHandle,int dwLogType,int [] tmStart,int [] tmEnd) {
		return findDVRLog(iLoginHandle,dwLogType,tmStart,tmEnd);
	}
	
	public LogRecord FindNextLog(long lFileHandle) {
		return findNextLog(lFileHandle);
	}
	
	public boolean FindLogClose(long lFileHandle) {
		return findLogClose(lFileHandle);
	}

	/**
	 * The PTZ methods come in two families. The plain ones take a long handle as their first
	 * argument, and the Other variants take an int login handle plus a channel or play-event value
	 * instead.
	 */
	public boolean PTZControl(long HandlerPtzFlag,int Ptzcommand,int nStopFlag)
	{
		return ptzControl(HandlerPtzFlag,Ptzcommand,nStopFlag);
	}
	
	public boolean ModifyDeviceNetInfo( NetworkConfig networkConfig)
	{
		return modifyDeviceNetInfo(networkConfig);
	}

	public boolean PTZControlOther(int login,int nChannelEx,int Ptzcommand,int nStopFlag)
	{
		return ptzControlOther(login,nChannelEx,Ptzcommand,nStopFlag);
	}
	public boolean PTZPreset(long handlerPtzPreset,int nPTZAction, int nIndexPoint)
	{
		return ptzPreset(handlerPtzPreset,nPTZAction,nIndexPoint);
	}
	public boolean PTZPresetOther(int loginHandle,int channel,int nPTZAction, int nIndexPoint)
	{
		return ptzPresetOther(loginHandle,channel,nPTZAction,nIndexPoint);
	}
	public boolean PTZSetCruise(long handlerPtzSetCruise,byte bIndexCruise,PresetDwell[] pPresetDwell,int nPresetCount)
	{
		return ptzSetCruise(handlerPtzSetCruise,bIndexCruise,pPresetDwell,nPresetCount);
	}
	public boolean PTZSetCruiseOther(int loginHandle,long hPlayEvent,byte bIndexCruise,PresetDwell[] pPresetDwell,int nPresetCount)
	{
		return ptzSetCruiseOther(loginHandle,hPlayEvent,bIndexCruise,pPresetDwell,nPresetCount);
	}
	public boolean PTZCruise(long handlerPtzCruise,int nPTZAction,int nPTZPara)
	{
		return ptzCruise(handlerPtzCruise,nPTZAction,nPTZPara);
	}
	public boolean PTZCruiseOther(int loginHandle,long hPlayEvent,int nPTZAction,int nPTZPara)
	{
		return ptzCruiseOther(loginHandle,hPlayEvent,nPTZAction,nPTZPara);
	}
	public boolean PTZTrack(long handlerPtzTrack,int nPTZAction)
	{
		return ptzTrack(handlerPtzTrack,nPTZAction);
	}
	public boolean PTZTrackOther(int loginHandle,int channel, int nPTZAction)
	{
		return ptzTrackOther(loginHandle,channel,nPTZAction);
	}
	public boolean PTZAutoScan(long handlerPtzScan,int nPTZAction,int nPTZPara,boolean bLeftRight)
	{
		return ptzAutoScan(handlerPtzScan,nPTZAction,nPTZPara,bLeftRight);
	}
	public boolean PTZAutoScanOther(int loginHandle,long hPlayEvent,int nPTZAction)
	{
		return ptzAutoScanOther(loginHandle,hPlayEvent,nPTZAction);
	}
	
	/**
	 * GetPTZConfig and GetSupportPtzList return raw bytes that this class never parses.
	 */
	public int GetPTZCameraType(int loginHandle)
	{
		return getPTZCameraType(loginHandle);
	}
	
	public byte[] GetPTZConfig(int loginHandle, int iChannel, int iType, int iParam)
	{
		return getPTZConfig(loginHandle, iChannel, iType, iParam);
	}
	
	public byte[] GetSupportPtzList(int iLoginID)
	{
		return getSupportPtzList(iLoginID);
	}
	
	public boolean ShutDownDVR(int loginHandle) 
	{
		return shutDownDVR(loginHandle);
	}
	
	public boolean RebootDVR(int loginHandle) 
	{
		return rebootDVR(loginHandle);
	}
	
	/**
	 * Returns a long play handle. StopLivePlay, SaveLiveData, StopSaveLiveData and MakeKeyFrame
	 * take a long of this kind, and frames from a stream reach liveCallBack carrying
	 * FrameInfo.mLiveHandle.
	 */
	public long LivePlay(int iLoginID, int iChannelNo, int eFlag) {
		return livePlay(iLoginID,iChannelNo,eFlag);
	}

	public boolean StopLivePlay(long iLoginPlayHandle) {
		return stopLivePlay(iLoginPlayHandle);
	}
	
	public boolean GetConfigFile(int iLogin,String path){
		return getConfigFile(iLogin,path);
	}
	
	public boolean SetConfigFile(int iLogin,String path){
		return setConfigFile(iLogin,path);
	}

	/**
	 * The start, stop and OSD times are int arrays passed through unchanged. The Ex variant adds
	 * only the bFormat flag.
	 */
	public  long PlayBackByTime(int iLoginID,int [] lpStartTime,int iChannelNo, int [] struStopTime,int [] tmOsd) {
		return playBackByTime(iLoginID,lpStartTime,iChannelNo,struStopTime,tmOsd);
	}

	public  long PlayBackByTimeEx(int iLoginID,int [] lpStartTime,int iChannelNo, int [] struStopTime,int [] tmOsd,boolean bFormat) {
		return playBackByTimeEx(iLoginID,lpStartTime,iChannelNo,struStopTime,tmOsd,bFormat);
	}

	public  boolean StopPlayBack(long iLoginPlayBackHandle) {
		return stopPlayBack(iLoginPlayBackHandle);
	}

	/**
	 * The first argument is passed to the native login parameter despite its name. The returned
	 * long is what GetDownloadPos and StopGetFile take.
	 */
	public  long GetFileByTime(int iLoginPlayBackHandle, long hPlayBackHandle, int[] tmStart, int[] tmEnd, String cFileName) {
		return getFileByTime(iLoginPlayBackHandle, hPlayBackHandle,tmStart, tmEnd,cFileName);
	}
	
	public  long GetFileByTimeEx(int iLoginPlayBackHandle, long hPlayBackHandle, int[] tmStart, int[] tmEnd, String cFileName, boolean bFormat) {
		return getFileByTimeEx(iLoginPlayBackHandle,hPlayBackHandle,tmStart,tmEnd,cFileName,bFormat);
	}
	
	public  boolean StopGetFile(long lFileHandle) {
		
		return stopGetFile(lFileHandle);
	}
	
	public  int GetDownloadPos(long hGetEvent) {
		return getDownloadPos(hGetEvent);
	}

	/**
	 * The control code and value are forwarded unchanged; which codes are valid is decided in
	 * native code.
	 */
	public  boolean PlayBackControl(long iLoginPlayBackHandle,int dwControlCode,long dwInValue) {
		return playBackControl(iLoginPlayBackHandle,dwControlCode,dwInValue);
	}

	public  boolean PlayBackSaveData(long iLoginPlayBackHandle, long hPlayBackHandle, String filename) {
		return playBackSaveData(iLoginPlayBackHandle,hPlayBackHandle,filename);
	}

	public  boolean StopPlayBackSave(long iLoginPlayBackHandle, long hPlayBackHandle) {
		return stopPlayBackSave(iLoginPlayBackHandle,hPlayBackHandle);
	}

	public  boolean MakeKeyFrameSub(int iLoginID, long hPlay) {
		return makeKeyFrameSub(iLoginID,hPlay);
	}
	
	/**
	 * GetPlayBackOsdTime returns the OSD time as an int array for a playback handle.
	 */
	public  int [] GetPlayBackOsdTime(long iPlayBackHandle) {
		return getPlayBackOsdTime(iPlayBackHandle);
	}
	
	public  boolean SetPlayerBufNumber(long iPlayBackHandle, int iBufNumber) {
		return setPlayerBufNumber(iPlayBackHandle, iBufNumber);
	}
	
	public byte[] GetDeviceInfo(int loginHandle){
		return getDeviceInfo(loginHandle);
	}
	
	public byte[] GetDeviceTypeName(int loginHandel){
		return getDeviceTypeName(loginHandel);
	}
	
	/**
	 * GetDeviceIPCInfo and GetCHDeviceStatus return raw bytes and pass the Integer pError through
	 * unchanged.
	 */
	public byte[] GetDeviceIPCInfo(int iLoginID, Integer pError){
		return getDeviceIPCInfo(iLoginID, pError);
	}
	
	public byte[] GetCHDeviceStatus(int iLoginID, Integer pError){
		return getCHDeviceStatus(iLoginID, pError);
	}
	
	/**
	 * Replaces any earlier listener, since only one is kept. Passing null turns off delivery of
	 * every callback event.
	 */
	public void SetCallback(PlayerCallback nvrsdkCallback){
		mNVRSDKCallback = nvrsdkCallback;
	}
	
	public boolean SaveLiveData(long playhandle, String fileName){
		return saveLiveData(playhandle,fileName);
	}
	
	public boolean StopSaveLiveData(long playhandle){
		return stopSaveLiveData(playhandle);
	}

	/**
	 * Returns the configuration as raw bytes. nSendLen and bEx are forwarded as given, and the
	 * Integer ErrorCode goes through as the same object.
	 */
	public byte[] GetDVRConfig(int iLoginHandle,int nCommand,int nChannelNo,int nSendLen,Integer ErrorCode,boolean bEx) {
		return getDVRConfig(iLoginHandle,nCommand,nChannelNo,nSendLen,ErrorCode,bEx);
	}
    
	public boolean SaveConfig(int loginHandle){
	    return saveConfig(loginHandle);
	}
	
	public boolean RestoreConfig(int loginHandle){
	    return restoreConfig(loginHandle);
	}
		
	/**
	 * The buffer and its size are passed separately, and the wrapper does not check that
	 * dwInBufferSize matches lpInBuffer.length.
	 */
	public boolean SetDVRConfig(int loginHandle, int dwCommand, int nChannelNo, byte[] lpInBuffer,int dwInBufferSize){
	    return setDVRConfig(loginHandle,dwCommand,nChannelNo,lpInBuffer,dwInBufferSize);
	}
	
	public byte[] GetDVRConfigSubStreamEncodeInfo(int loginHandle, int nChannel){
	    return getDVRConfigSubStreamEncodeInfo(loginHandle, nChannel);
	}
	
	public byte[] GetDVRConfigSubStreamEncodeInfoEx(int loginHandle, int nChannel){
	    return getDVRConfigSubStreamEncodeInfoEx(loginHandle, nChannel);
	}
	
	public boolean SetDVRConfigSubStreamEncodeInfo(int loginHandle, int nChannel, byte[] pbuffer){
	    return setDVRConfigSubStreamEncodeInfo(loginHandle, nChannel, pbuffer);
	}
		
	/**
	 * The count is passed separately from the array; DeleteRecFile, LockFile and UnlockFile all
	 * rely on the caller keeping the two consistent.
	 */
	public boolean DeleteRecFile(int loginHandle,RecordFile[] recordFile,int filesize){
	    return deleteRecFile(loginHandle,recordFile,filesize);
	}

	public boolean SaveVideoEffect(int loginHandle,long hPlayBackHandle,int nBrightness,int nConstrast,int nSaturation,int nHue){
		return saveVideoEffect(loginHandle,hPlayBackHandle,nBrightness,nConstrast,nSaturation,nHue);
	}

	public byte[] GetAlarmstatus(int loginHandle) {
		return getAlarmStatus(loginHandle);
	}
	
	public  boolean LockFile(int loginHandle,RecordFile[] recordFile,int filesize){
	    return lockFile(loginHandle,recordFile,filesize);
	}
	
	public  boolean UnlockFile(int loginHandle,RecordFile[] recordFile,int filesize){
	    return unlockFile(loginHandle,recordFile,filesize);
	}
	
	public boolean PTZControl3D(long loginPlayHandle,int Ptzcommand,SelectionRegion selectionRegion){
		return ptzControl3D(loginPlayHandle,Ptzcommand,selectionRegion);
	}
	
	/**
	 * Returns a long upgrade handle that GetUpgradeState, GetUpgradeProgress and
	 * CloseUpgradeHandle take.
	 */
	public long Upgrade(int iLoginID,String path){
		return upgrade(iLoginID,path);
	}

	public int GetUpgradeState(long iUpgradeHandle){
		return getUpgradeState(iUpgradeHandle);
	}
	
	public boolean CloseUpgradeHandle(long iUpgradeHandle){
		return closeUpgradeHandle(iUpgradeHandle);
	}
	
	public int GetUpgradeProgress(long iUpgradeHandle){
		return getUpgradeProgress(iUpgradeHandle);
	}
	
	/**
	 * FindDisk returns a long that GetNextDiskInfo takes, returning disk information as raw bytes
	 * per call.
	 */
	public long FindDisk(int iLoginID){
		return findDisk(iLoginID);
	}
	
	public byte[] GetNextDiskInfo(long iFileHandle){
		return getNextDiskInfo(iFileHandle);
	}
	
	/**
	 * Returns a long format handle. GetFormatProgress reports progress for it as an int array, and
	 * CloseFormatHandle takes it at the end.
	 */
	public long FormatDisk(int iLoginID, int dwDiskNumber){
		return formatDisk(iLoginID, dwDiskNumber);
	}
	
	public int[] GetFormatProgress(long iFormatHandle){
		return getFormatProgress(iFormatHandle);
	}
	
	public boolean CloseFormatHandle(long iFormatHandle){
		return closeFormatHandle(iFormatHandle);
	}
	
	/**
	 * EnterDVRConfig returns a long, while ExitDVRConfig takes an int that is passed to the native
	 * nConfigHandle parameter.
	 */
	public long EnterDVRConfig(int iLoginID){
		return enterDVRConfig(iLoginID);
	}
	
	public boolean ExitDVRConfig(int iLoginID){
		return exitDVRConfig(iLoginID);
	}
	
	/**
	 * StartVoiceCom and StartVoiceComMR return a long voice handle that VoiceComSendData and
	 * StopVoiceCom take.
	 */
	public long StartVoiceCom(int iLoginID,boolean bNeedCBNoEncData){
		return startVoiceCom(iLoginID,bNeedCBNoEncData);
	}
	
	public boolean StartDVRRecord(int iLoginID, long lPlayHandle,long lChannelNum){
		return startDVRRecord(iLoginID,lPlayHandle,lChannelNum);
	}
	
	public boolean StopDVRRecord(int iLoginID, long lPlayHandle){
		return stopDVRRecord( iLoginID, lPlayHandle);
	}
	
	public long StartVoiceComMR(int iLoginID,boolean bNeedCBNoEncData){
		return startVoiceComMR(iLoginID,bNeedCBNoEncData);
	}
	
	public boolean StopVoiceCom(long iVoiceComHandle){
		return stopVoiceCom( iVoiceComHandle);
	}
	
	/**
	 * Returns an encoder handle for EncodeAudioFrame; ReleaseAudioEncoder takes the same handle.
	 * The decoder methods below follow the same init, use, release pattern.
	 */
	public long InitAudioEncoder(byte[] lpInBuf,long lPCMLen){
		return initAudioEncoder( lpInBuf, lPCMLen);
	}
	
	public void ReleaseAudioEncoder(long iAudioEncoderHandle){
		releaseAudioEncoder( iAudioEncoderHandle);
	}
	
	public byte[] EncodeAudioFrame(long iAudioEncoderHandle,byte[] lpInBuf,long lInBufLen,Integer outBufLen){
		return encodeAudioFrame( iAudioEncoderHandle,lpInBuf, lInBufLen,outBufLen);
	}
	
	public long InitAudioDecoder(byte lpInBuf[],long lInBufLen){
		return initAudioDecoder( lpInBuf, lInBufLen);
	}
	
	public void ReleaseAudioDecoder(long iAudioDecoderHandle){
		releaseAudioDecoder( iAudioDecoderHandle);
	}
	
	public byte[] DecodeAudioFrame(long iAudioDecoderHandle,byte lpInBuf[],long lInBufLen,Integer outlen){
		return decodeAudioFrame( iAudioDecoderHandle,lpInBuf, lInBufLen, outlen);
	}
	
	public boolean VoiceComSendData(long iVoiceComHandle,byte []inBuff,int inLen){
		return voiceComSendData( iVoiceComHandle,inBuff, inLen);
	}
	
	public byte[] GetAudioInfo(long iFileHandle){
		return getAudioInfo(iFileHandle);
	}

	/**
	 * These setters pass a String to native code rather than an object, so no Java listener is
	 * kept for them here.
	 */
	public boolean SetPlayDataCallBack(String targetclass){
		return setPlayDataCallBack(targetclass);
	}
	public boolean SetLiveDataCallBack(String  targetclass){
		return setLiveDataCallBack(targetclass);
	}
	public boolean SetDVRMessCallBack(String sClass){
		return setDVRMessCallBack(sClass);
	}
	public boolean SetRegisterCallback(String targetclass){
		return setRegisterCallback(targetclass);
	}
	public long SetRegisterPort(int iRegisterPort){
		return setRegisterPort(iRegisterPort);
	}
	public long SearchDevice(int iSearchPort){
		return searchDevice(iSearchPort);
	}
	public boolean SetLogToFile(boolean bLogEnable, String strLogDir, boolean bAutoDel){
		return setLogToFile(bLogEnable, strLogDir, bAutoDel);
	}
	public int GetSDKVersion(){
		return getSDKVersion();
	}
	public int GetSDKBuildVersion(){
		return getSDKBuildVersion();
	}
	public boolean MakeKeyFrame(int loginHandle,long hPlayEvent){
		return makeKeyFrame(loginHandle,hPlayEvent);
	}

	public int[] GetVideoEffect(int loginHandle,long hPlayEvent){
		return getVideoEffect(loginHandle,hPlayEvent);
	}
	
	public int[] GetDefaultVideoEffect(int iDecDispPort){
		return getDefaultVideoEffect(iDecDispPort);
	}
	
	public boolean SetVideoEffect(int loginHandle,long hPlayEvent,int nBrightness,int nConstrast,int nSaturation,int nHue){
		return setVideoEffect(loginHandle,hPlayEvent,nBrightness,nConstrast,nSaturation,nHue);
	}
	
	public ParamRange[] GetVideoEffect_Ex(int loginHandle,long hPlayEvent){
		return getVideoEffect_Ex(loginHandle,hPlayEvent);
	}
	
	public boolean SetDeviceManualAlarm(int loginHandle, boolean bAlarm) {
		return setDeviceManualAlarm(loginHandle, bAlarm);
	}
	/**
	 * This overload goes to a different native method from the two-argument version. The arrays
	 * and nCount are forwarded without checking their lengths against each other.
	 */
	public boolean SetDeviceManualAlarm(int loginHandle, int[] iAlarmType, int[] iChannel, int nCount, boolean bAlarm) {
		return setDeviceManualAlarms(loginHandle,iAlarmType,iChannel,nCount, bAlarm);
	}

	public String apiInterface(int iType, String nodePath, String inJsonStr) {
		// Replaces a null nodePath or inJsonStr with "" so the native method always receives
		// non-null strings.
		return ApiInterface(iType, nodePath == null ? "" : nodePath, inJsonStr == null ? "" : inJsonStr);
	}

	/**
	 * Called from native code with a FrameInfo as frameInfo. The cast throws
	 * ClassCastException if anything else is passed. Frames arriving before a callback is set are
	 * dropped, including format frames, so their format is never recorded.
	 */
	public  void liveCallBack(Object frameInfo, int StreamLen, byte [] pStream) {
		// Returning before the cast means that a frame arriving with no listener set skips the
		// FrameInfo cast as well.
		if (mNVRSDKCallback == null) {
			return;
		}
		FrameInfo frameHeader = (FrameInfo)frameInfo;
		switch (frameHeader.mFrameType) {
			// video frame
			case 1:
				mNVRSDKCallback.onVideoData(frameHeader.mLiveHandle, frameHeader.chlNodeID, pStream, StreamLen,
						frameHeader.ulTimestamp, frameHeader.isKeyFrame == 1, frameHeader.nWidth, frameHeader.nHeight, frameHeader.ulFrameIndex,
						m_iVideoEncodeType, frameHeader.mFrameType);
				break;
				// audio frame
				case 2:
					// The encode mode comes from the last recorded audio format. With tag 6 (G711)
					// it is 102, with tag 17 (ADPCM) it is CODEC_AUDIO_PCM (100), and with no
					// format yet or any other tag it is 0. For example, a type-6 frame carrying
					// tag 17 makes the following audio frames report 100.
					int nEncodeMode = 0;
					if ((m_AudioFormat != null) && (m_AudioFormat.wFormatTag == AUDIO_FORMAT_G711)) {
						nEncodeMode = 102;
					} else if ((m_AudioFormat != null) && (m_AudioFormat.wFormatTag == AUDIO_FORMAT_ADPCM)) {
						nEncodeMode = CODEC_AUDIO_PCM;
					}
				// The rate-like arguments 8000, 16 and 1 are fixed here, whatever m_AudioFormat
				// holds.
				mNVRSDKCallback.onAudioData(frameHeader.mLiveHandle, frameHeader.chlNodeID, pStream, StreamLen,
						frameHeader.ulTimestamp, 8000, 16, 1, nEncodeMode);
					break;
				// audio format info
				case 6:
					try {
						// If deserialize throws, the exception is swallowed and the previous
						// format stays. If it returns null, the field becomes null and the audio
						// mode falls back to 0.
						m_AudioFormat = WaveFormatEx.deserialize(pStream, 0);
						if (m_AudioFormat != null) {
							System.out.println("-----------m_AudioFormat.wFormatTag = " + m_AudioFormat.wFormatTag + ",frameHeader.mLiveHandle = " + frameHeader.mLiveHandle);
						}
					} catch(IOException e) {

					}
					break;
				// video format info
				case 5:
					// On a deserialize failure, the method returns before the encode type is
					// updated or the listener is told, so later video frames keep the previous
					// type.
					BitmapInfoHeader bmpHeader = new BitmapInfoHeader();
					try {
						bmpHeader = BitmapInfoHeader.deserialize(pStream, 0);
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}
				m_iVideoEncodeType = JudgeVideoEncodeType(bmpHeader.biCompression);
				mNVRSDKCallback.onVideoDataFormatHead(frameHeader.mLiveHandle, m_iVideoEncodeType);
				break;
				// end of playback
				case 10:
					// onPlaybackEnd takes no handle, so the listener cannot tell from this call
					// which playback ended.
					mNVRSDKCallback.onPlaybackEnd();
					break;
			default:
				break;
		}
	}
	
	// the compression value is a FourCC code; H265/HEVC gives 1, anything else 0
	public int JudgeVideoEncodeType(int iVideoEncode) {
		// The bytes from int2bytesReverse are decoded with the platform default charset and then
		// compared as text.
		ByteConverter byteConverter = new ByteConverter();
		byte[] videoType = byteConverter.int2bytesReverse(iVideoEncode);
		String strVideoType = new String(videoType);
		int type = 0;
		// The comparison is exact and case-sensitive. Any other text, including lowercase forms or
		// extra characters from the conversion, gives 0.
		if (strVideoType.equals("H265") || strVideoType.equals("HEVC")) {
			type = 1;
		} else {
			type = 0;
		}
		return type;
	}

				
	/**
	 * Nothing in this class calls this private method, so it is reachable only through reflection
	 * or JNI. Alarms are dropped when either the alarm or the listener is null.
	 */
	private  void alarmVFDCallback(AlarmVFD alarm) {
		if (alarm != null && mNVRSDKCallback != null) {

				System.out.println("-------------alarmVFDCallback----------- " + alarm.toString());
				mNVRSDKCallback.onAlarmTypeVFD(alarm);

		}
	}
				
	/**
	 * Same null guard as alarmVFDCallback; this one forwards to onAlarmTypeFaceMatchForIPC.
	 */
	private  void alarmFaceMatchIPCCallback(AlarmFaceMatchIPC alarm) {
		if (alarm != null && mNVRSDKCallback != null) {

			System.out.println("-------------alarmFaceMatchIPCCallback----------- " + alarm.toString());
			mNVRSDKCallback.onAlarmTypeFaceMatchForIPC(alarm);

		}
	}
	
	/**
	 * Same null guard; this one forwards to onAlarmTypeFaceMatch.
	 */
	private  void alarmFaceMatchCallback(AlarmFaceMatch alarm) {
		if (alarm != null && mNVRSDKCallback != null) {

			System.out.println("-------------alarmFaceMatchCallback----------- " + alarm.toString());
			mNVRSDKCallback.onAlarmTypeFaceMatch(alarm);

		}
	}

	/**
	 * Same null guard; this one forwards to onAlarmTypeAVD.
	 */
	private  void alarmAVDCallback(AlarmAVD alarm) {
		if (alarm != null && mNVRSDKCallback != null) {

			System.out.println("-------------alarmFaceMatchCallback----------- " + alarm.toString());
			mNVRSDKCallback.onAlarmTypeAVD(alarm);

		}
	}

	/**
	 * m_ID is only stored and returned; no other member reads it.
	 */
	public int GetID() {
		return m_ID;
	}

	public void SetID(int m_ID) {
		this.m_ID = m_ID;
	}
	
	// subscrib
	public SmartSubscription smartSubscrib(int iLoginID, int iChannelID, int subscrib) {
		// Passes SmartSubscription.class so that the native side receives the class of the object
		// it returns.
		return SmartSubscrib(SmartSubscription.class, iLoginID, iChannelID, subscrib);
	}

	// unsubscrib
	public int unSmartSubscrib(int iLoginID, int iChannelID, int subscrib, String config) {
		// A null config is replaced by "" before the native call, as in apiInterface.
		return UnSmartSubscrib(iLoginID, iChannelID, subscrib, config == null ? "" : config);
	}

	public ChannelInfo[] supportFishEye(int loginID, int channelID) {
		// This public two-argument overload adds ChannelInfo.class and calls the private static
		// native method of the same name.
		return supportFishEye(ChannelInfo.class, loginID, channelID);
	}

	/**
	 * Forwards the talk data unchanged when a listener is set, and drops it otherwise.
	 */
	public void talkDataCallback(int talkId, int dataLength, byte[] data) {
		if (mNVRSDKCallback != null) {
			mNVRSDKCallback.onTalkData(talkId, dataLength, data);
		}
	}

	public void exceptionCallback(int ex_type, int res1, int res2) {
		// The exception type is always printed, even when no listener is set and the event is then
		// dropped.
		System.out.println("-----java-----exceptionCallback-----------dwType = " + ex_type);
		if (mNVRSDKCallback != null) {
			mNVRSDKCallback.ExceptionCallback(ex_type, res1, res2);
		}
	}

}
