// Stand-in for the Mono runtime's Java API (the Mono runtime is the host and is not rebuilt):
// every callable wrapper is a peer whose Java-side references the runtime can add and clear.
package mono.android;

public interface IGCUserPeer {
	void monodroidAddReference (java.lang.Object obj);
	void monodroidClearReferences ();
}
