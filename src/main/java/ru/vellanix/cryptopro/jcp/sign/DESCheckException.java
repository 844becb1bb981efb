/*
 * Exception that carries a check status and optional extra text, which it turns into a
 * DESCheckResult entry for the caller.
 */
package ru.vellanix.cryptopro.jcp.sign;

import ru.vellanix.crypto.util.des.checkresult._1_0.DESCheckResult;

public class DESCheckException extends Exception {

    private static final long serialVersionUID = 5805704513270829407L;


    //Элемент содержащий результат проверки сообщения
    DESCheckResult.Des des = null;

    //Элемент содержащий результат проверки сообщения в виде объекта статуса (код-сообщение)
    DesStatus status;

    String message;

    public DESCheckException(DesStatus status) {
        this.status = status;
    }

    public DESCheckException(DesStatus status, String message) {
        this.status = status;
        this.message = message;
    }

    public DESCheckException(DesStatus status, DESCheckResult.Des des) {
        this.des = des;
        this.status = status;
    }

    public DESCheckException(DesStatus status, String message, DESCheckResult.Des des) {
        this.des = des;
        this.status = status;
        this.message = message;
    }

    /**
     * Creates the entry if none was given, then always overwrites its code and text from the
     * status; the text is the status message followed by the extra text, or the status message
     * alone when none was set.
     */
    public DESCheckResult.Des getDes() {
        if (null == des) {
            des = new DESCheckResult.Des();
        }
        des.setStatus(status.getCode());
        des.setMsg(status.getMessage() + (null == this.message ? "" : this.message));
        return des;
    }

    /**
     * Each call builds a new result, but it reuses the same entry object that getDes keeps.
     */
    public DESCheckResult getDESCheckResult() {
        DESCheckResult result = new DESCheckResult();
        result.getDes().add(this.getDes());
        return result;
    }
}
