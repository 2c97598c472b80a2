package unnamed;

/**
 * Stand-in for the publisher's cross-promotion tracking code, which is not part of this game.
 * The real class reported each visit of the More Games screen to the publisher's service and
 * held that screen's labels. This one holds the English labels and reports nothing.
 */
public final class Tracker
{
	// Labels of the More Games screen (MenuCanvas), by index.
	public static String[] texts =
	{
		"More Games",                                                    // 0: title; second option of TET, SMC, FNR
		"Buy",                                                           // 1: buy option
		"Find more games in the games section of your operator's portal.", // 2: info page
		"Yes",                                                           // 3
		"No",                                                            // 4
		"This will open the browser and close the game. Continue?",     // 5: before a link is opened
		"", "", "",                                                      // 6-8: not used by this game
		"Back",                                                          // 9: right soft key
		"Select",                                                        // 10: left soft key
		"Game TET",                                                      // 11: TET
		"Game SIM",                                                      // 12: SIM
		"Game FFA",                                                      // 13: FFA
		"Game BEJ",                                                      // 14: BEJ
		"Game NFS",                                                      // 15: NFS
		"Game SMC",                                                      // 16: SMC
		"Game FNR",                                                      // 17: FNR
		"", "", "",                                                      // 18-20: not used by this game
		"More BEJ",                                                      // 21: second option of BEJ
		"More FFA",                                                      // 22: FFA
		"More NFS",                                                      // 23: NFS
		"More SIM",                                                      // 24: SIM
	};

	/** Would report a visit of the More Games screen in the given language; the stand-in reports nothing. */
	public final void track(String language)
	{
	}
}
