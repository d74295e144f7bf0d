package smile.cti.phone.video;

/**
 * A view that shows a video picture: the remote party's or the local camera's.
 */
public interface DisplayPane {

	/**
	 * Show or hide the picture
	 */
	void setVisible(boolean visible);

	/**
	 * Show a picture in NV21 (a Y plane, then interleaved V and U)
	 */
	void showImage(byte[] nv21, int width, int height);
}
