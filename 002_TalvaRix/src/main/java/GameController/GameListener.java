package GameController;

/**
 * Callbacks passed to the stadium for loading progress, match periods and sounds.
 */
public interface GameListener {
	void SetLoadingProgress(int aProgress);
	void TimePeriodFinished();
	void MatchFinished();
	void PlayWhistle1();
	void PlayWhistle2();
	void PlayBallKick();
	void PlayCheer();
}
