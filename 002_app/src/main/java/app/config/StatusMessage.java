/*
 * Pairs a status text with a progress value; both are fixed at construction.
 */
package app.config;

class StatusMessage {
    public final String message;
    public final double progress;

    public StatusMessage(String message, double progress){
        this.message = message;
        this.progress = progress;
    }
}
