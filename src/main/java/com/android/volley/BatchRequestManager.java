package com.android.volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups requests keyed by getIdentifier(); the callback fires when every added request has been
 * finished or errored, and again on any later tryFinish that finds nothing pending.
 */
public class BatchRequestManager<T> {
    final Map<String,Request<?>> multiRequests = new HashMap<>();
    final Map<String,T> responses = new HashMap<>();
    final Map<String,RequestError> errors;
    final List<String> pendingIds = new ArrayList<>();
    RequestQueue requestQueue;
    BatchRequestDoneCallback<T> callback;

    public BatchRequestDoneCallback<T> getCallback() {
        return callback;
    }

    public Map<String, RequestError> getErrors() {
        return errors;
    }

    public RequestError getVolleyError(String id){
        return this.errors.get(id);
    }

    /**
     * Matches on a String tag, ignoring case, not on getIdentifier(); returns null if no tag matches or
     * no tag is a String.
     */
    public Request<?> getRequest(String id) {
        for (Request<?> req : this.multiRequests.values()) {
            if (req.getTag() instanceof String) {
                String tag = (String) req.getTag();
                if (id.equalsIgnoreCase(tag)) {
                    return req;
                }
            }
        }
        return null;
    }

    public void setCallback(BatchRequestDoneCallback<T> callback) {
        this.callback = callback;
    }

    public BatchRequestManager(RequestQueue requestQueue){
        this.requestQueue=requestQueue;
        errors=new HashMap<>();
    }

    public void add(Request<?> request){
        // pendingIds gets one entry per add call, even when getIdentifier() repeats. The map keeps only the
        // last request for that key.
        multiRequests.put(request.getIdentifier(),request);
        pendingIds.add(request.getIdentifier());
    }

    public void finish(Request<?> request,T finalResponse){
        responses.put(request.getIdentifier(),finalResponse);
        tryFinish(request);
    }

    public void error(Request<?> request, VolleyError vError){
        RequestError error = new RequestError();
        error.request = request;
        error.error=vError;
        errors.put(request.getIdentifier(),error);
        tryFinish(request);
    }

    public void tryFinish(Request<?> request){
        // Only the pending list is guarded; responses and errors are written before this lock is
        // taken.
        synchronized (pendingIds) {
            pendingIds.remove(request.getIdentifier());
            // If callback is null when the last request completes, the callback never fires for
            // this batch.
            if (pendingIds.size() == 0 && callback != null) {
                callback.onFinished(this);
            }
        }
    }

    public boolean isError(Request<?> request){
        return errors.keySet().contains(request.getIdentifier());
    }
    public boolean hasResponse(Request<?> request){
        return responses.keySet().contains(request.getIdentifier());
    }

    public Map<String,T> getResponses(){
        return responses;
    }

    public T response(Request<?> request){
        return responses.get(request.getIdentifier());
    }

    public RequestError error(Request<?> request){
        return errors.get(request.getIdentifier());
    }

    /**
     * Add every request and set the callback before calling this. An empty batch queues nothing
     * and never calls back.
     */
    public void start(){
        for(Request<?> r:multiRequests.values()){
            requestQueue.add(r);
        }
    }


    public class RequestError {
        public VolleyError error;
        public Request<?> request;
    }

    public interface BatchRequestDoneCallback<T> {
        public void onFinished(BatchRequestManager<T> manager);
    }
}
