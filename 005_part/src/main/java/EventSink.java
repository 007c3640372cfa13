public interface EventSink {
	public void onEvent(DataMap extra);
	public void onNamedEvent(int id, String data);

	/**
	 * Callback for events carrying an integer parameter.
	 */
	public void onEventAt(int index, DataMap extra);
}
