// Stand-in for the unserved IntentShare library: the type of a share-target ordering provider (only held, never called).
package fr.tvbarthel.intentshare;

public interface TargetActivityComparatorProvider {
}
