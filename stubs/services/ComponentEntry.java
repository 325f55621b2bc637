// Stand-in for a Firebase component entry (invented name): the auto-init holder DispatchRunnable kind 6 reads.
package services;

import startup.AutoInit;

public class ComponentEntry {
    public AutoInit autoInit;
}
