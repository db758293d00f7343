/*
 * Records video from one camera while previewing it. startRecording opens the camera, points its
 * preview at the TextureView's surface, unlocks it for MediaRecorder and records into the cache
 * dir; stopRecording, or onPause, stops and returns the file's path. One shared instance holds the
 * camera and recorder between these calls, and release frees both after a stop or a failed start.
 */
package com.ixsafen;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.TextureView;

import java.io.File;

/**
 * Inline video capture behind startCameraCapture: previews the front or back camera on a
 * TextureView and records it with MediaRecorder into the cache dir.
 */
@SuppressWarnings("deprecation")
public class CameraHelper
{
	/**
	 * Quality level passed to CamcorderProfile.get; the profile it picks also sets the file
	 * extension and the frame size published below.
	 */
	public static int camcorderProfile = CamcorderProfile.QUALITY_HIGH;
	public static TextureView previewTextureView;
	public static int videoFrameWidth;
	public static int videoFrameHeight;

	public boolean _useFrontFacingCamera;

	private static CameraHelper _instance;
	private Camera _camera;
	private MediaRecorder _recorder;
	private String _outputPath;


	public static CameraHelper instance()
	{
		if( _instance == null )
			_instance = new CameraHelper();
		return _instance;
	}


	public void startRecording( TextureView textureView, boolean useFrontFacingCamera )
	{
		int cameraId = findCamera( useFrontFacingCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK );
		try
		{
			_camera = Camera.open( cameraId );
			_camera.setPreviewTexture( textureView.getSurfaceTexture() );
			_camera.startPreview();
			// unlock hands the camera over to MediaRecorder, which setCamera below needs.
			_camera.unlock();

			CamcorderProfile profile = CamcorderProfile.get( cameraId, camcorderProfile );
			// Each recording overwrites the same camera_capture file: .mp4 for MPEG-4 profiles,
			// .3gp otherwise.
			_outputPath = new File( textureView.getContext().getCacheDir(), "camera_capture" + ( profile.fileFormat == MediaRecorder.OutputFormat.MPEG_4 ? ".mp4" : ".3gp" ) ).getAbsolutePath();

			_recorder = new MediaRecorder();
			_recorder.setCamera( _camera );
			_recorder.setAudioSource( MediaRecorder.AudioSource.CAMCORDER );
			_recorder.setVideoSource( MediaRecorder.VideoSource.CAMERA );
			_recorder.setProfile( profile );
			_recorder.setOutputFile( _outputPath );
			_recorder.prepare();
			_recorder.start();

			videoFrameWidth = profile.videoFrameWidth;
			videoFrameHeight = profile.videoFrameHeight;
			EtceteraPlugin.instance().cameraCaptureDidStart();
		}
		catch( Exception e )
		{
			Log.e( EtceteraPluginBase.TAG, "could not start camera capture: " + e.getMessage() );
			// A failure partway through frees whatever was already opened, so a later start finds
			// no camera still held.
			release();
		}
	}


	/**
	 * Stops recording and returns the recorded file's path, or null when nothing was recording.
	 */
	public String stopRecording()
	{
		if( _recorder == null )
			return null;

		String path = _outputPath;
		try
		{
			_recorder.stop();
		}
		catch( RuntimeException e )
		{
			Log.e( EtceteraPluginBase.TAG, "recording stopped before any data was written: " + e.getMessage() );
			// stop throws when no valid data was recorded, so the caller gets null, just as when
			// nothing was recording.
			path = null;
		}
		release();
		return path;
	}


	public void onPause()
	{
		stopRecording();
	}


	private void release()
	{
		if( _recorder != null )
		{
			_recorder.release();
			_recorder = null;
		}
		if( _camera != null )
		{
			_camera.stopPreview();
			_camera.release();
			_camera = null;
		}
	}


	private int findCamera( int facing )
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		for( int i = 0; i < Camera.getNumberOfCameras(); i++ )
		{
			Camera.getCameraInfo( i, info );
			if( info.facing == facing )
				return i;
		}
		// With no camera of that facing, camera 0 is used.
		return 0;
	}
}
