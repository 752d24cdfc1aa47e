// Stand-in for Unity's player, which no registry serves: prints what the game would receive.
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Prints a line to standard output, where Unity's player calls the named method on the
        // GameObject.
        System.out.println("UnitySendMessage " + gameObject + " " + methodName + " " + message);
    }
}
