package garletix;

public interface ResponseListener {
	public void onParams(ParamMap extra);
	public void onError(int id, String data);

	/**
	 * Callback for events carrying an integer parameter.
	 */
	public void onResult(int index, ParamMap extra);
}
