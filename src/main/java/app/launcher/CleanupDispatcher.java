/*
 * Routes a three-number code to the static cleanup method of one bundled class, so a caller can
 * release state across four bundled package groups through a single call. The outer switch accepts
 * only one version value. The middle switch picks a group by code, and the inner switch picks one
 * of six classes by line, so 24 targets are reachable. Any value outside these cases falls through
 * every switch, and the call returns without effect. No state is kept between calls, so calls may
 * come in any order.
 */
package app.launcher;

import bundled.first.ChatTabbedForm;
import bundled.first.SponsorScreen;
import bundled.first.com.projectgoth.Roshan.GZ;
import bundled.first.com.projectgoth.Roshan.GZPlainProtocol;
import bundled.first.com.projectgoth.Roshan.MultiplexingProtocol;
import bundled.first.com.projectgoth.Roshan.SmartConnectProtocol;
import bundled.second.ChatItem;
import bundled.second.ContactTree;
import bundled.second.com.projectgoth.Roshan.Config;
import bundled.second.com.projectgoth.Roshan.GZCanvas;
import bundled.second.com.projectgoth.Roshan.GZHTMLTrie;
import bundled.second.com.projectgoth.Roshan.Strings;
import bundled.third.GZSocketConnection;
import bundled.third.IdleConnection;
import bundled.third.com.projectgoth.Roshan.GZProtocolCore;
import bundled.third.com.projectgoth.Roshan.GZUCPCodec;
import bundled.third.com.projectgoth.Roshan.GZUCPCodecCore;
import bundled.third.com.projectgoth.Roshan.GZUCPMessage;
import bundled.fourth.Ucp;
import bundled.fourth.UcpEnvironment;
import bundled.fourth.com.projectgoth.Roshan.UcpEvaluator;
import bundled.fourth.com.projectgoth.Roshan.UcpInterpreter;
import bundled.fourth.com.projectgoth.Roshan.UcpOpcodes;
import bundled.fourth.com.projectgoth.Roshan.UcpVariables;

public abstract class CleanupDispatcher {
	/**
	 * Calls the static cleanup method of the bundled class selected
	 * by the three codes. Unknown codes do nothing.
	 */
	public static void dispatchCleanup(int version, int code, int line) {
		// Only this one version value is handled; for any other version nothing below runs.
		switch (version) {
			case 0x4AA5:
				// Codes 0 to 3 select the classes from bundled.first, bundled.second,
				// bundled.third and bundled.fourth, in that order; for example (0x4AA5, 2, 5)
				// reaches GZSocketConnection.cleanup(), while (0x4AA5, 3, 6) matches no case and
				// does nothing.
				switch (code) {
					case 0x0000:
						switch (line) {
							case 0x0000:
								SponsorScreen.cleanup();
								break;
							case 0x0001:
								GZ.cleanup();
								break;
							case 0x0002:
								SmartConnectProtocol.cleanup();
								break;
							case 0x0003:
								MultiplexingProtocol.cleanup();
								break;
							case 0x0004:
								ChatTabbedForm.cleanup();
								break;
							case 0x0005:
								GZPlainProtocol.cleanup();
								break;
						}
						break;
					case 0x0001:
						switch (line) {
							case 0x0000:
								GZCanvas.cleanup();
								break;
							case 0x0001:
								ChatItem.cleanup();
								break;
							case 0x0002:
								Strings.cleanup();
								break;
							case 0x0003:
								ContactTree.cleanup();
								break;
							case 0x0004:
								Config.cleanup();
								break;
							case 0x0005:
								GZHTMLTrie.cleanup();
								break;
						}
						break;
					case 0x0002:
						switch (line) {
							case 0x0000:
								GZUCPCodecCore.cleanup();
								break;
							case 0x0001:
								GZUCPCodec.cleanup();
								break;
							case 0x0002:
								IdleConnection.cleanup();
								break;
							case 0x0003:
								GZUCPMessage.cleanup();
								break;
							case 0x0004:
								GZProtocolCore.cleanup();
								break;
							case 0x0005:
								GZSocketConnection.cleanup();
								break;
						}
						break;
					case 0x0003:
						switch (line) {
							case 0x0000:
								UcpInterpreter.cleanup();
								break;
							case 0x0001:
								UcpOpcodes.cleanup();
								break;
							case 0x0002:
								UcpVariables.cleanup();
								break;
							case 0x0003:
								UcpEnvironment.cleanup();
								break;
							case 0x0004:
								UcpEvaluator.cleanup();
								break;
							case 0x0005:
								Ucp.cleanup();
								break;
						}
						break;
				}
				break;
		}
	}
}
