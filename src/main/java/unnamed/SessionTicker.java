/*
 * The tick of ActiveSessionService: checks the timers once a second while the session runs.
 */
package unnamed;

import com.lanvirel.dnevnik_rybaka.ActiveSessionService;

public final class SessionTicker implements Runnable {

    private static final long TICK_MS = 1000;

    private final ActiveSessionService service;

    public SessionTicker(ActiveSessionService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Once the service stops running, nothing is posted again and the tick ends.
        if (!service.isRunning) return;
        ActiveSessionService.checkTimers(service);
        service.mainHandler.postDelayed(this, TICK_MS);
    }
}
