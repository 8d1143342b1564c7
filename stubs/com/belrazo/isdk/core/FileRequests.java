// Part of the stand-in for the SDK's native core and its server (see MxBinderSdkCoreWrapper): a
// binder's folders, files, pages and their elements, comments and signees, uploads and downloads
// (the files of a reference are listed by FlowRequests).
// The binder is the object; folders ("folders"), files ("files"), pages ("pages"), resources
// ("resources"), elements, comments and signees are its items, each listed under its "parent"
// (folder, file or page id). Folder and file lists answer the bare array of ids. An upload reads
// the local file (a path or a content uri), answers RESPONSE_PENDING and goes on on the main
// looper (a CREATE_FILE too is answered pending and done there): FILE_UPLOAD events (UPLOADING with
// the share of the bytes sent, a chunk a step, then DONE, or ERROR for a PDF PDFBox can't read) on
// the file, then the file's pages, made from the content as pages() tells, and the final answer. A
// download (RETRIEVE_PROPERTY of a stored content) writes the stored bytes to the app's cache,
// reporting the bytes written, and answers the local path. A page's subscribers
// (SUBSCRIBE_BOARD_PAGE) are pushed PAGE_UPDATED, PAGE_VECTOR_UPDATED and PAGE_DELETED; the
// resources of an element (or of its page) are kept by name; a page numbers its position comments
// by its own counter, so no number is given twice.
package com.belrazo.isdk.core;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.Splitter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

class FileRequests {
    /** The feed type of a page update (Constants' FEED_PAGES_UPDATE). */
    private static final int PAGES_UPDATE_FEED = 240;
    /** "objectId/itemId/property" -> the stored content a download of the property delivers. */
    private static final Map<String, byte[]> CONTENTS = new HashMap<>();
    /** The bytes an upload sends, or a download writes, at a time. */
    private static final int CHUNK = 64 * 1024;
    /** The larger side of a page's thumbnail, in pixels. */
    private static final float THUMBNAIL = 256;
    /** fileId -> the upload in flight. */
    private static final Map<String, Upload> UPLOADS = new HashMap<>();

    private static class Upload {
        CoreServer.Request request;
        String fileId;
        byte[] bytes;
    }

    static void register(CoreServer server) {
        server.listAsIds("folders", "files");

        server.on("CREATE_FOLDER", r -> {
            JSONObject folder = placed(r.itemId).put("name", r.data.optString("name")).put("type", 0);
            return new JSONObject().put("folder_id", server.add(r.objectId, "folders", stamped(folder)));
        });
        server.on("UPDATE_FOLDER", r -> {
            server.update(r.objectId, r.itemId, stamped(new JSONObject().put("name", r.data.optString("name"))));
            return new JSONObject();
        });
        server.on("DELETE_FOLDER", r -> {
            String folderId = r.data.optString("folder_id");
            boolean hasContent = !server.children(r.objectId, "folders", folderId).isEmpty()
                    || !server.children(r.objectId, "files", folderId).isEmpty();
            if (hasContent && !r.data.optBoolean("recursively")) {
                throw new CoreServer.CoreError(409, "the folder is not empty");
            }
            deleteFolder(server, r.objectId, folderId);
            return new JSONObject();
        });

        server.on("FILE_PAGE", r -> {
            server.update(r.objectId, r.itemId, stamped(new JSONObject().put("name", r.data.optString("new_name"))));
            return new JSONObject();
        });
        server.on("DELETE_FILE", r -> {
            JSONArray files = r.data.optJSONArray("files");
            for (int i = 0; files != null && i < files.length(); i++) {
                file(server, r.objectId, files.getString(i));
            }
            for (int i = 0; files != null && i < files.length(); i++) {
                deleteFile(server, r.objectId, files.getString(i));
            }
            return new JSONObject();
        });
        server.on("BOARD_COPY_FILE", r -> {
            String toBinderId = destination(server, r);
            JSONArray copies = new JSONArray();
            JSONArray files = r.data.optJSONArray("files");
            for (int i = 0; files != null && i < files.length(); i++) {
                String copy = copyFile(server, r, files.getString(i), toBinderId, i);
                copies.put(new JSONObject().put("id", copy));
            }
            return new JSONObject().put("files", copies).put("board_id", toBinderId);
        });
        server.on("BOARD_MOVE_FILE", r -> {
            String toBinderId = destination(server, r);
            JSONArray files = r.data.optJSONArray("files");
            for (int i = 0; files != null && i < files.length(); i++) {
                String fileId = files.getString(i);
                if (toBinderId.equals(r.objectId)) {
                    file(server, r.objectId, fileId);
                    JSONObject moved = placed(r.data.optString("to_folder_id"));
                    String newName = name(r, i);
                    if (newName != null) {
                        moved.put("name", newName);
                    }
                    server.update(r.objectId, fileId, stamped(moved));
                } else {
                    copyFile(server, r, fileId, toBinderId, i);
                    deleteFile(server, r.objectId, fileId);
                }
            }
            return new JSONObject();
        });
        server.on("SET_LOCAL_MODE", r -> {
            // Local mode is this client's view of the binder.
            server.put(r.objectId, "local_mode-" + r.client.clientId(), new JSONObject().put("kind", "local_modes")
                    .put("user_id", r.client.userId()).put("is_local_mode", r.data.optBoolean("is_local_mode")));
            return new JSONObject();
        });
        server.on("IS_FILE_EXIST", r -> {
            boolean exists = false;
            for (String id : server.children(r.objectId, "files", r.data.optString("parent_folder_id"))) {
                exists |= server.get(r.objectId, id).optString("name").equals(r.data.optString("name"));
            }
            return new JSONObject().put("is_exist", exists);
        });
        server.on("GET_PAGES_FILES_FOLDERS_PUBLIC_URL", r -> {
            String url = publicView(server, r);
            return new JSONObject().put("url", url).put("picture_url", url + "/picture")
                    .put("download_url", url + "/download");
        });
        server.on("EMAIL_PAGES_FILES_FOLDERS_PUBLIC_URL", r -> {
            // The email sent is kept on the binder.
            JSONObject email = new JSONObject().put("url", publicView(server, r)).put("sender", r.client.userId())
                    .put("emails", r.data.optJSONArray("emails")).put("message", r.data.optString("message"));
            server.add(r.objectId, "public_view_emails", stamped(email));
            return new JSONObject();
        });
        server.on("BOARD_REORDER_FILE", r -> {
            String fileId = r.data.optString("src_file");
            String folder = file(server, r.objectId, fileId).optString("parent");
            String before = r.data.has("before_file") ? r.data.getString("before_file") : null;
            if (before != null && !file(server, r.objectId, before).optString("parent").equals(folder)) {
                throw new CoreServer.CoreError(400, "file " + before + " is not in the folder of " + fileId);
            }
            server.moveBefore(r.objectId, fileId, before);
            return new JSONObject();
        });
        server.on("BOARD_CREATE_FILE_WITH_PAGES", r -> {
            JSONArray pages = r.data.optJSONArray("pages");
            if (pages == null || pages.length() == 0) {
                throw new CoreServer.CoreError(400, "no pages given");
            }
            String name = r.data.optString("dest_file_name", page(server, r.objectId, pages.getString(0)).optString("name"));
            String fileId = server.add(r.objectId, "files", stamped(placed(r.data.optString("dest_folder")).put("name", name)));
            String first = null;
            for (int i = 0; i < pages.length(); i++) {
                page(server, r.objectId, pages.getString(i));
                String copy = copyPage(server, r.objectId, pages.getString(i), r.objectId, fileId, true);
                server.put(r.objectId, copy, new JSONObject().put("page_number", String.valueOf(i + 1)));
                first = first == null ? copy : first;
            }
            server.update(r.objectId, fileId, new JSONObject().put("pages_count", pages.length()).put("first_page", first));
            return new JSONObject().put("file_id", fileId);
        });

        server.on("CREATE_FILE", r -> {
            String type = r.data.optString("type");
            JSONObject file = placed(r.itemId).put("name", r.data.optString("name", r.data.optString("url")))
                    .put("custom_info", r.data.optString("custom_info"));
            byte[] bytes = "url".equals(type) || "whiteboard".equals(type) ? null : read(r, r.data.optString("path"));
            List<Page> pages = pages(r, pageType(type), bytes);
            String fileId = server.add(r.objectId, "files", stamped(file));
            addPages(server, r.objectId, fileId, pageType(type), bytes, pages);
            // Like an upload, the creation is answered pending with the file id, and done later.
            r.pending = true;
            later(() -> answer(r, new JSONObject(), "file_id", fileId));
            return new JSONObject().put("file_id", fileId);
        });
        server.on("GET_UPLOAD_FEED_ID", r -> new JSONObject().put("upload_feed_id", server.newId("upload-"))
                .put("upload_file_id", server.newId("files-")));
        server.on("UPLOAD_ORIGINAL_FILE", r -> {
            Upload upload = new Upload();
            upload.request = r;
            upload.fileId = r.data.optString("upload_file_id");
            upload.bytes = read(r, r.data.optString("path"));
            JSONObject file = placed(r.itemId).put("name", r.data.optString("name"))
                    .put("custom_info", r.data.optString("custom_info"));
            server.add(r.objectId, "files", upload.fileId, stamped(file));
            UPLOADS.put(upload.fileId, upload);
            r.pending = true;
            later(() -> uploadChunk(server, upload, 0));
            return new JSONObject().put("file_id", upload.fileId);
        });
        server.on("CANCEL_UPLOAD_FILE", r -> {
            JSONArray files = r.data.optJSONArray("files");
            for (int i = 0; files != null && i < files.length(); i++) {
                Upload upload = UPLOADS.remove(files.getString(i));
                if (upload == null) {
                    throw new CoreServer.CoreError(404, "no upload of " + files.getString(i) + " in flight");
                }
                deleteFile(server, r.objectId, upload.fileId);
                fail(upload.request, 400, "the upload was cancelled");
            }
            return new JSONObject();
        });

        server.on("UPDATE_PAGE", r -> {
            JSONObject values = new JSONObject();
            if (r.data.has("rotate")) {
                values.put("rotate", ((r.data.getLong("rotate") % 360) + 360) % 360);
            }
            if (r.data.has("new_name")) {
                values.put("name", r.data.getString("new_name"));
            }
            pageChanged(server, r.objectId, r.itemId, stamped(values), "PAGE_UPDATED");
            return new JSONObject();
        });
        server.on("UPDATE_PAGE_TAG", r -> {
            JSONObject page = page(server, r.objectId, r.itemId);
            JSONObject tags = new JSONObject(page.optString("page_tags", "{}")).put(r.data.getString("key"), r.data.getString("value"));
            pageChanged(server, r.objectId, r.itemId, new JSONObject().put("page_tags", tags.toString()), "PAGE_UPDATED");
            return new JSONObject();
        });
        server.on("UPDATE_PAGE_EDITOR_TYPE", r -> {
            pageChanged(server, r.objectId, r.itemId, new JSONObject().put("editor_type", r.data.getInt("editor_type")), "PAGE_UPDATED");
            return new JSONObject();
        });
        server.on("UPDATE_PAGE_VECTOR", r -> {
            JSONObject page = page(server, r.objectId, r.itemId);
            byte[] vector = read(r, r.data.optString("file_path"));
            if (vector == null) {
                throw new CoreServer.CoreError(400, "no vector file given");
            }
            CONTENTS.put(r.objectId + "/" + r.itemId + "/vector_path", vector);
            String name = new File(r.data.getString("file_path")).getName();
            pageChanged(server, r.objectId, r.itemId, stamped(new JSONObject().put("has_vector", true)
                    .put("vector_resource_name", name).put("vector_size", vector.length)), "PAGE_VECTOR_UPDATED");
            if (r.data.optBoolean("generate_feed")) {
                server.add(r.objectId, "feeds", stamped(new JSONObject().put("type", PAGES_UPDATE_FEED).put("first_page", r.itemId)
                        .put("pages_count", 1).put("file", page.optString("file"))
                        .put("actor", FlowRequests.member(server, r.objectId, r.client.userId()))));
            }
            return new JSONObject();
        });
        server.on("SUBSCRIBE_BOARD_PAGE", r -> {
            page(server, r.objectId, r.itemId);
            server.subscribe(pageTopic(r.objectId, r.itemId), r);
            return new JSONObject();
        });
        server.on("UNSUBSCRIBE_BOARD_PAGE", r -> {
            server.unsubscribe(pageTopic(r.objectId, r.itemId), r.client);
            return new JSONObject();
        });
        server.on("REQUEST_PAGE_EDITOR_LOCK", r -> {
            String editor = page(server, r.objectId, r.itemId).optString("editor");
            if (!editor.isEmpty() && !editor.equals(r.client.userId())) {
                throw new CoreServer.CoreError(409, "the page is being edited by " + editor);
            }
            server.update(r.objectId, r.itemId, new JSONObject().put("editor", r.client.userId()));
            return new JSONObject();
        });
        server.on("REMOVE_PAGE_EDITOR_LOCK", r -> {
            if (page(server, r.objectId, r.itemId).optString("editor").equals(r.client.userId())) {
                server.update(r.objectId, r.itemId, new JSONObject().put("editor", ""));
            }
            return new JSONObject();
        });
        server.on("CREATE_PAGE_ELEMENT", r -> new JSONObject().put("item_id", addElement(server, r, false)));
        server.on("CREATE_PAGE_SIGNATURE_ELEMENT", r -> new JSONObject().put("element_id", addElement(server, r, true)));
        server.on("UPDATE_PAGE_ELEMENT", r -> {
            server.update(r.objectId, r.itemId, stamped(new JSONObject().put("svg_tag", r.data.optString("svg_tag"))));
            keepResources(r, r.itemId);
            return new JSONObject().put("item_id", r.itemId);
        });
        CoreServer.Handler deleteElements = r -> {
            JSONArray elements = r.data.optJSONArray("elements");
            for (int i = 0; elements != null && i < elements.length(); i++) {
                server.delete(r.objectId, elements.getString(i));
            }
            countElements(server, r.objectId, r.itemId);
            return new JSONObject();
        };
        server.on("DELETE_PAGE_ELEMENT", deleteElements);
        server.on("DELETE_PAGE_SIGNATURE_ELEMENT", deleteElements);
        server.on("HAS_RESOURCE", r -> new JSONObject().put("result", resource(server, r) != null));
        server.on("GET_RESOURCE_PATH", r -> {
            byte[] content = resource(server, r);
            if (content == null) {
                throw new CoreServer.CoreError(404, "element " + r.itemId + " has no resource " + r.data.optString("resource_name"));
            }
            String path = download(r, "resources", r.data.optString("resource_name"), content);
            return new JSONObject().put("properties", new JSONObject().put("resource_path", path));
        });
        // A comment by the user's member; the audio at "path" of an UPLOAD_PAGE_COMMENT is kept as its
        // media (media_path), downloaded as the other stored contents are.
        CoreServer.Handler createComment = r -> {
            page(server, r.objectId, r.itemId);
            boolean positioned = r.data.has("index_x");
            JSONObject comment = new JSONObject().put("parent", r.itemId).put("page", r.itemId)
                    .put("text", r.data.optString("text")).put("rich_text", r.data.optString("rich_text"))
                    .put("actor", FlowRequests.member(server, r.objectId, r.client.userId()));
            if (r.data.has("path")) {
                comment.put("has_media", true).put("media_duration", r.data.optLong("duration"));
            }
            if (positioned) {
                // Numbered by the page's counter, so no two of its comments share a number after a delete.
                int index = page(server, r.objectId, r.itemId).optInt("last_position_comment_index") + 1;
                server.put(r.objectId, r.itemId, new JSONObject().put("last_position_comment_index", index));
                comment.put("index_x", r.data.getInt("index_x")).put("index_y", r.data.getInt("index_y"))
                        .put("position_comment_index", index);
            }
            String id = server.add(r.objectId, positioned ? "page_position_comments" : "page_comments", stamped(comment));
            if (r.data.has("path")) {
                CONTENTS.put(r.objectId + "/" + id + "/media_path", read(r, r.data.getString("path")));
            }
            String key = positioned ? "position_comments_count" : "comments_count";
            server.update(r.objectId, r.itemId, new JSONObject().put(key, page(server, r.objectId, r.itemId).optInt(key) + 1));
            return new JSONObject().put(positioned ? "comment_id" : "item_id", id);
        };
        server.on("CREATE_PAGE_COMMENT", createComment);
        server.on("UPLOAD_PAGE_COMMENT", createComment);
        server.on("UPDATE_PAGE_COMMENT", r -> {
            server.update(r.objectId, r.itemId, stamped(FlowRequests.copy(r.data, "mentioned_user_ids")));
            return new JSONObject();
        });
        server.on("DELETE_PAGE_COMMENT", r -> {
            String commentId = r.data.optString("comment_id");
            JSONObject comment = server.get(r.objectId, commentId);
            if (comment == null || !comment.optString("kind").endsWith("comments") || !comment.optString("parent").equals(r.itemId)) {
                throw new CoreServer.CoreError(404, "no comment " + commentId + " on page " + r.itemId);
            }
            String kind = server.delete(r.objectId, commentId).optString("kind");
            String key = kind.equals("page_position_comments") ? "position_comments_count" : "comments_count";
            server.update(r.objectId, r.itemId, new JSONObject().put(key, server.children(r.objectId, kind, r.itemId).size()));
            return new JSONObject();
        });
        server.on("GET_SIGNEE", r -> {
            for (String id : server.children(r.objectId, "signees", r.itemId)) {
                if (isSignee(server, r.objectId, server.get(r.objectId, id), r.data)) {
                    return new JSONObject().put("signee_id", id);
                }
            }
            throw new CoreServer.CoreError(404, "no such signee");
        });
        server.on("CREATE_SIGNATURE_SIGNEE", r -> {
            JSONObject signee = new JSONObject().put("parent", r.itemId).put("email", r.data.optString("email"));
            if (r.data.has("user_id")) {
                signee.put("actor", FlowRequests.member(server, r.objectId, r.data.getString("user_id")));
            }
            return new JSONObject().put("signee_id", server.add(r.objectId, "signees", stamped(signee)));
        });

        server.on("RETRIEVE_PROPERTY", r -> {
            JSONObject item = server.get(r.objectId, r.itemId);
            if (item == null) {
                throw new CoreServer.CoreError(404, "object " + r.objectId + "/" + r.itemId + " not found");
            }
            JSONObject answer = new JSONObject();
            JSONArray properties = r.data.optJSONArray("properties");
            for (int i = 0; properties != null && i < properties.length(); i++) {
                String property = properties.getString(i);
                byte[] content = CONTENTS.get(r.objectId + "/" + r.itemId + "/" + property);
                if (content != null) {
                    String path = download(r, property, item.optString("name", r.itemId), content);
                    server.put(r.objectId, r.itemId, new JSONObject().put(property, path));
                    answer.put(property, path);
                } else if (item.has(property)) {
                    answer.put(property, item.get(property));
                } else {
                    throw new CoreServer.CoreError(404, property + " of " + r.itemId + " is not stored");
                }
            }
            return answer;
        });
    }

    /**
     * One step of an upload still in flight: a chunk of its bytes is sent and the share sent so far
     * reported; after the last chunk the upload completes.
     */
    private static void uploadChunk(CoreServer server, Upload upload, int sent) {
        if (UPLOADS.get(upload.fileId) != upload) {
            return;
        }
        int total = upload.bytes.length;
        int now = Math.min(total, sent + CHUNK);
        try {
            publishFileEvent(server, upload.request.objectId, upload.fileId, new JSONObject().put("name", "FILE_UPLOAD")
                    .put("upload_status", "UPLOADING").put("progress", total == 0 ? 100 : 100.0 * now / total));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Runnable next = now < total ? () -> uploadChunk(server, upload, now) : () -> finishUpload(server, upload);
        later(next);
    }

    /** Makes the uploaded file's pages; content it can't convert ends the upload in ERROR. */
    private static void finishUpload(CoreServer server, Upload upload) {
        if (UPLOADS.remove(upload.fileId) != upload) {
            return;
        }
        CoreServer.Request r = upload.request;
        try {
            String name = server.get(r.objectId, upload.fileId).optString("name");
            int pageType = pageType(extension(name));
            try {
                addPages(server, r.objectId, upload.fileId, pageType, upload.bytes, pages(r, pageType, upload.bytes));
            } catch (CoreServer.CoreError e) {
                publishFileEvent(server, r.objectId, upload.fileId, new JSONObject()
                        .put("name", "FILE_UPLOAD").put("upload_status", "ERROR"));
                fail(r, e.code, e.getMessage());
                return;
            }
            publishFileEvent(server, r.objectId, upload.fileId, new JSONObject()
                    .put("name", "FILE_UPLOAD").put("upload_status", "DONE"));
            FeedRequests.fileUploaded(server, r, upload.fileId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answer(r, new JSONObject(), "file_id", upload.fileId);
    }

    /** Answers a pending request RESPONSE_SUCCESS with the data and the key's value. */
    private static void answer(CoreServer.Request r, JSONObject data, String key, String value) {
        try {
            r.client.send(r.requestId, MxBinderSdkCoreWrapper.answer("RESPONSE_SUCCESS", r.requestId, data.put(key, value)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fail(CoreServer.Request r, int code, String message) throws JSONException {
        JSONObject json = MxBinderSdkCoreWrapper.answer("RESPONSE_FAILED", r.requestId, null);
        json.put("error", new JSONObject().put("detail_code", code).put("description", message));
        r.client.send(r.requestId, json);
    }

    /** Runs the step on the main looper, after what runs now: how the core answers later. */
    private static void later(Runnable step) {
        new Handler(Looper.getMainLooper()).post(step);
    }

    private static void publishFileEvent(CoreServer server, String objectId, String fileId, JSONObject event) throws JSONException {
        JSONObject change = new JSONObject().put("id", fileId).put("operation", "UPDATE").put("event", event);
        server.publish(fileList(server, objectId, fileId), new JSONObject().put("files", new JSONArray().put(change)));
    }

    /** The topic of the list the file is in: its folder's. */
    private static String fileList(CoreServer server, String objectId, String fileId) {
        return CoreServer.listTopic(objectId, "files", server.get(objectId, fileId).optString("parent"));
    }

    /** A page the server makes of a file's content: its properties and what its downloads deliver. */
    private static class Page {
        final JSONObject values = new JSONObject();
        final Map<String, byte[]> contents = new HashMap<>();

        /** Keeps the content a download of the property delivers, and flags it (has_vector, ...). */
        Page content(String property, byte[] content) throws JSONException {
            if (content != null) {
                contents.put(property, content);
                values.put("has_" + property.replace("_path", ""), true);
            }
            return this;
        }
    }

    /**
     * The pages of a file's content: a PDF has one for each of its pages (that page alone, as a
     * one-page PDF, its size and a thumbnail); any other file one page of its type, sized by its
     * image or by the request, with its content as its background (an image), its vector (a web
     * note, an audio or video) or its url, and the cover and thumbnail the request gives.
     */
    private static List<Page> pages(CoreServer.Request r, int pageType, byte[] content) throws JSONException, CoreServer.CoreError {
        if (pageType == 50 && content != null) {
            return pdfPages(content);
        }
        JSONObject data = r.data;
        Page page = new Page();
        page.values.put("width", data.optLong("width", pageType == 0 ? 768 : 0))
                .put("height", data.optLong("height", pageType == 0 ? 1024 : 0));
        BufferedImage image = null;
        if (pageType == 10 && content != null) {
            int[] size = imageSize(content);
            if (size != null) {
                page.values.put("width", size[0]).put("height", size[1]);
            }
            image = size == null ? null : readImage(content);
            page.content("background_path", content).content("original_image_path", read(r, data.optString("original_path")));
        } else if (pageType == 20) {
            page.content("vector_path", content);
            if (data.has("editor_type")) {
                page.values.put("editor_type", data.optInt("editor_type"));
            }
        } else if (pageType == 60) {
            page.values.put("url", data.optString("url"));
        } else if (pageType == 30 || pageType == 40 || pageType == 70) {
            String name = data.optString("name");
            page.content("vector_path", content).content("background_path", read(r, data.optString("background_path")));
            page.values.put("vector_resource_name", name).put("vector_duration", data.optLong("media_length"))
                    .put("vector_size", content == null ? 0 : content.length);
            if (content != null) {
                page.values.put("vector_resource_content_type", contentType(name, pageType, content));
            }
        }
        byte[] thumbnail = read(r, data.optString("thumbnail_path"));
        page.content("thumbnail_path", thumbnail != null || image == null ? thumbnail : png(thumbnail(image)));
        List<Page> pages = new ArrayList<>();
        pages.add(page);
        return pages;
    }

    /** A page for each page of the PDF: that page alone, its size in points as shown, a thumbnail. */
    private static List<Page> pdfPages(byte[] content) throws JSONException, CoreServer.CoreError {
        try (PDDocument document = Loader.loadPDF(content)) {
            List<Page> pages = new ArrayList<>();
            List<PDDocument> singles = new Splitter().split(document);
            PDFRenderer renderer = new PDFRenderer(document);
            for (int i = 0; i < singles.size(); i++) {
                PDPage pdfPage = document.getPage(i);
                PDRectangle box = pdfPage.getCropBox();
                boolean turned = pdfPage.getRotation() % 180 != 0;
                ByteArrayOutputStream single = new ByteArrayOutputStream();
                try (PDDocument one = singles.get(i)) {
                    one.save(single);
                }
                Page page = new Page().content("vector_path", single.toByteArray())
                        .content("thumbnail_path", png(renderer.renderImage(i, THUMBNAIL / Math.max(box.getWidth(), box.getHeight()))));
                page.values.put("width", Math.round(turned ? box.getHeight() : box.getWidth()))
                        .put("height", Math.round(turned ? box.getWidth() : box.getHeight()));
                pages.add(page);
            }
            return pages;
        } catch (IOException e) {
            throw new CoreServer.CoreError(415, "the PDF cannot be read: " + e.getMessage());
        }
    }

    /**
     * Gives the file its pages and, with content, its original resource (kept with its content
     * type, and as the resource with annotations): each page is a server page and names the
     * resource, but a web page, which shows a page with one as an e-mail, reads its own vector.
     */
    private static void addPages(CoreServer server, String objectId, String fileId, int pageType,
                                 byte[] content, List<Page> pages) throws JSONException {
        String name = server.get(objectId, fileId).optString("name");
        JSONObject file = new JSONObject().put("pages_count", pages.size());
        String resourceId = null;
        if (content != null) {
            JSONObject resource = new JSONObject().put("parent", fileId).put("resource_file", fileId).put("name", name)
                    .put("content_length", content.length).put("content_type", contentType(name, pageType, content));
            resourceId = server.newId("resources-");
            CONTENTS.put(objectId + "/" + resourceId + "/content_path", content);
            CONTENTS.put(objectId + "/" + resourceId + "/resource_with_annotation_path", content);
            server.add(objectId, "resources", resourceId, stamped(resource));
            file.put("original_resource", resourceId);
        }
        String first = null;
        for (int n = 1; n <= pages.size(); n++) {
            Page page = pages.get(n - 1);
            page.values.put("parent", fileId).put("file", fileId).put("name", name).put("page_type", pageType)
                    .put("page_number", String.valueOf(n)).put("is_server_page", true);
            if (resourceId != null && pageType != 20) {
                page.values.put("original_resource", resourceId);
            }
            String pageId = server.newId("pages-");
            for (Map.Entry<String, byte[]> stored : page.contents.entrySet()) {
                CONTENTS.put(objectId + "/" + pageId + "/" + stored.getKey(), stored.getValue());
            }
            server.add(objectId, "pages", pageId, stamped(page.values));
            first = first == null ? pageId : first;
            JSONObject change = new JSONObject().put("id", fileId).put("operation", "PAGE_CREATE").put("page_id", pageId);
            server.publish(fileList(server, objectId, fileId), new JSONObject().put("files", new JSONArray().put(change)));
        }
        server.put(objectId, fileId, file.put("first_page", first));
    }

    private static String extension(String name) {
        return name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
    }

    /** The content type by the name, else by the bytes, else by the page type. */
    private static String contentType(String name, int pageType, byte[] content) {
        String type = URLConnection.guessContentTypeFromName(name);
        try {
            type = type != null ? type : URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(content));
        } catch (IOException e) {
            type = null;
        }
        return type != null ? type : pageType == 50 ? "application/pdf" : pageType == 20 ? "text/html" : "application/octet-stream";
    }

    /** The image's width and height as its header gives them, or null when it is no image. */
    private static int[] imageSize(byte[] content) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(content))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                return new int[]{reader.getWidth(0), reader.getHeight(0)};
            } finally {
                reader.dispose();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static BufferedImage readImage(byte[] content) {
        try {
            return ImageIO.read(new ByteArrayInputStream(content));
        } catch (IOException e) {
            return null;
        }
    }

    /** The image scaled to fit THUMBNAIL pixels a side. */
    private static BufferedImage thumbnail(BufferedImage image) {
        float scale = Math.min(1, THUMBNAIL / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, Math.round(image.getWidth() * scale));
        int height = Math.max(1, Math.round(image.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        return scaled;
    }

    private static byte[] png(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static int pageType(String type) {
        switch (type) {
            case "whiteboard":
                return 0;
            case "image":
            case "png":
            case "jpg":
            case "jpeg":
            case "gif":
            case "tif":
            case "tiff":
                return 10;
            case "web":
            case "html":
                return 20;
            case "video":
            case "mp4":
                return 30;
            case "audio":
            case "mp3":
            case "m4a":
                return 40;
            case "pdf":
                return 50;
            case "url":
                return 60;
            case "note":
                return 70;
            case "geo_location":
                return 90;
            default:
                return 1;
        }
    }

    private static String addElement(CoreServer server, CoreServer.Request r, boolean signature) throws JSONException, CoreServer.CoreError {
        page(server, r.objectId, r.itemId);
        JSONObject element = new JSONObject().put("parent", r.itemId).put("page", r.itemId)
                .put("svg_tag", r.data.optString("svg_tag")).put("svg_tag_type", r.data.optInt("type"))
                .put("is_signature", signature).put("creator", FlowRequests.member(server, r.objectId, r.client.userId()));
        String id = server.add(r.objectId, "elements", stamped(element));
        keepResources(r, id);
        countElements(server, r.objectId, r.itemId);
        return id;
    }

    private static void countElements(CoreServer server, String objectId, String pageId) throws JSONException, CoreServer.CoreError {
        server.update(objectId, pageId, new JSONObject().put("elements_count", server.children(objectId, "elements", pageId).size()));
    }

    private static boolean isSignee(CoreServer server, String objectId, JSONObject signee, JSONObject query) {
        if (query.has("email")) {
            return signee.optString("email").equals(query.optString("email"));
        }
        JSONObject actor = signee.has("actor") ? server.get(objectId, signee.optString("actor")) : null;
        return actor != null && actor.optString("user_id").equals(query.optString("user_id"));
    }

    private static JSONObject page(CoreServer server, String objectId, String pageId) throws CoreServer.CoreError {
        JSONObject page = server.get(objectId, pageId);
        if (page == null || !"pages".equals(page.optString("kind"))) {
            throw new CoreServer.CoreError(404, "page " + objectId + "/" + pageId + " not found");
        }
        return page;
    }

    private static JSONObject file(CoreServer server, String objectId, String fileId) throws CoreServer.CoreError {
        JSONObject file = server.get(objectId, fileId);
        if (file == null || !"files".equals(file.optString("kind"))) {
            throw new CoreServer.CoreError(404, "file " + objectId + "/" + fileId + " not found");
        }
        return file;
    }

    /** The binder a copy or move goes to: to_board_id, or a new binder named to_new_board_name. */
    private static String destination(CoreServer server, CoreServer.Request r) throws JSONException {
        if (r.data.has("to_new_board_name")) {
            String binderId = server.newId("board-");
            server.put(binderId, "", stamped(new JSONObject().put("name", r.data.getString("to_new_board_name"))));
            return binderId;
        }
        return r.data.optString("to_board_id", r.objectId);
    }

    private static String name(CoreServer.Request r, int index) {
        JSONArray names = r.data.optJSONArray("file_names");
        return names == null || index >= names.length() ? null : names.optString(index);
    }

    /** Copies the file, its pages (and their elements when copy_annotations) and its content. */
    private static String copyFile(CoreServer server, CoreServer.Request r, String fileId, String toBinderId, int index)
            throws JSONException, CoreServer.CoreError {
        JSONObject copy = new JSONObject(file(server, r.objectId, fileId).toString()).put("parent", r.data.optString("to_folder_id"))
                .put("parent_folder", r.data.optString("to_folder_id"));
        String newName = name(r, index);
        if (newName != null) {
            copy.put("name", newName);
        }
        JSONArray customInfo = r.data.optJSONArray("custom_info");
        if (customInfo != null && index < customInfo.length()) {
            copy.put("custom_info", customInfo.optString(index));
        }
        String copyId = server.add(toBinderId, "files", stamped(copy));
        String first = copyPages(server, r.objectId, fileId, toBinderId, copyId, r.data.optBoolean("copy_annotations"));
        JSONObject links = new JSONObject().put("first_page", first);
        String resourceId = copy.optString("original_resource");
        if (!resourceId.isEmpty()) {
            JSONObject resource = new JSONObject(server.get(r.objectId, resourceId).toString()).put("parent", copyId).put("resource_file", copyId);
            String resourceCopy = server.add(toBinderId, "resources", resource);
            copyContents(r.objectId, resourceId, toBinderId, resourceCopy);
            links.put("original_resource", resourceCopy);
        }
        server.put(toBinderId, copyId, links);
        return copyId;
    }

    /**
     * Copies the file's pages (and their elements when annotations) under the copy, a file or a
     * signature file; gives the first page copy's id.
     */
    static String copyPages(CoreServer server, String objectId, String fileId, String toBinderId, String copyId,
                            boolean annotations) throws JSONException {
        String first = null;
        for (String pageId : server.children(objectId, "pages", fileId)) {
            String pageCopy = copyPage(server, objectId, pageId, toBinderId, copyId, annotations);
            first = first == null ? pageCopy : first;
        }
        return first;
    }

    /** Copies the page (with its elements when annotations) under the file copyId; gives the copy's id. */
    private static String copyPage(CoreServer server, String objectId, String pageId, String toBinderId, String copyId,
                                   boolean annotations) throws JSONException {
        JSONObject page = new JSONObject(server.get(objectId, pageId).toString()).put("parent", copyId).put("file", copyId);
        String pageCopy = server.add(toBinderId, "pages", page);
        copyContents(objectId, pageId, toBinderId, pageCopy);
        for (String elementId : annotations ? server.children(objectId, "elements", pageId) : new ArrayList<String>()) {
            JSONObject element = new JSONObject(server.get(objectId, elementId).toString()).put("parent", pageCopy).put("page", pageCopy);
            server.add(toBinderId, "elements", element);
        }
        return pageCopy;
    }

    /** Copies every stored content of the item (background, vector, thumbnail, ...) to the copy. */
    private static void copyContents(String fromObject, String fromItem, String toObject, String toItem) {
        String from = fromObject + "/" + fromItem + "/";
        for (String key : new ArrayList<>(CONTENTS.keySet())) {
            if (key.startsWith(from)) {
                CONTENTS.put(toObject + "/" + toItem + "/" + key.substring(from.length()), CONTENTS.get(key));
            }
        }
    }

    private static void deleteFolder(CoreServer server, String objectId, String folderId) throws JSONException, CoreServer.CoreError {
        for (String sub : server.children(objectId, "folders", folderId)) {
            deleteFolder(server, objectId, sub);
        }
        for (String fileId : server.children(objectId, "files", folderId)) {
            deleteFile(server, objectId, fileId);
        }
        server.delete(objectId, folderId);
    }

    private static void deleteFile(CoreServer server, String objectId, String fileId) throws JSONException, CoreServer.CoreError {
        for (String kind : new String[]{"pages", "resources", "signees"}) {
            for (String id : server.children(objectId, kind, fileId)) {
                for (String child : server.children(objectId, "elements", id)) {
                    server.delete(objectId, child);
                }
                server.delete(objectId, id);
                CONTENTS.keySet().removeIf(k -> k.startsWith(objectId + "/" + id + "/"));
                if (kind.equals("pages")) {
                    server.publish(pageTopic(objectId, id), event("PAGE_DELETED"));
                }
            }
        }
        server.delete(objectId, fileId);
    }

    /** Shares the request's folders, files and pages under a new public view; gives its url. */
    private static String publicView(CoreServer server, CoreServer.Request r) throws JSONException, CoreServer.CoreError {
        JSONObject shared = new JSONObject();
        for (String kind : new String[]{"folders", "files", "pages"}) {
            JSONArray ids = r.data.optJSONArray(kind);
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject item = server.get(r.objectId, ids.getString(i));
                if (item == null || !kind.equals(item.optString("kind"))) {
                    throw new CoreServer.CoreError(404, kind + " " + ids.getString(i) + " not found");
                }
            }
            shared.put(kind, ids == null ? new JSONArray() : ids);
        }
        return r.client.domainUrl + "/view/" + server.add(r.objectId, "public_views", shared);
    }

    /** The topic of a page's own changes (SUBSCRIBE_BOARD_PAGE). */
    private static String pageTopic(String objectId, String pageId) {
        return objectId + "/page/" + pageId;
    }

    private static JSONObject event(String name) throws JSONException {
        return new JSONObject().put("event", new JSONArray().put(new JSONObject().put("name", name)));
    }

    /** Writes the values into the page and pushes the event (PAGE_UPDATED, ...) to its subscribers. */
    private static void pageChanged(CoreServer server, String objectId, String pageId, JSONObject values, String event)
            throws JSONException, CoreServer.CoreError {
        page(server, objectId, pageId);
        server.update(objectId, pageId, values);
        server.publish(pageTopic(objectId, pageId), event(event));
    }

    /** Keeps the resources the request gives (resource_names with their resource_paths) under the item. */
    static void keepResources(CoreServer.Request r, String itemId) throws JSONException, CoreServer.CoreError {
        JSONArray names = r.data.optJSONArray("resource_names");
        JSONArray paths = r.data.optJSONArray("resource_paths");
        for (int i = 0; names != null && paths != null && i < Math.min(names.length(), paths.length()); i++) {
            keepResource(r, itemId, names.getString(i), paths.getString(i));
        }
    }

    /** Keeps the local file as the item's resource of the name (an element's image, a signee's signature). */
    static void keepResource(CoreServer.Request r, String itemId, String name, String path) throws CoreServer.CoreError {
        byte[] content = read(r, path);
        if (content == null) {
            throw new CoreServer.CoreError(400, "no file given for resource " + name);
        }
        CONTENTS.put(r.objectId + "/" + itemId + "/resources/" + name, content);
    }

    /** The named resource of the request's element, or else of its page; null when neither has one. */
    private static byte[] resource(CoreServer server, CoreServer.Request r) throws CoreServer.CoreError {
        JSONObject element = server.get(r.objectId, r.itemId);
        if (element == null || !"elements".equals(element.optString("kind"))) {
            throw new CoreServer.CoreError(404, "element " + r.objectId + "/" + r.itemId + " not found");
        }
        String name = r.data.optString("resource_name");
        byte[] own = CONTENTS.get(r.objectId + "/" + r.itemId + "/resources/" + name);
        return own != null ? own : CONTENTS.get(r.objectId + "/" + element.optString("page") + "/resources/" + name);
    }

    /** The item's place: under the folder (or the binder's top level for ""). */
    private static JSONObject placed(String folderId) throws JSONException {
        return new JSONObject().put("parent", folderId == null ? "" : folderId).put("parent_folder", folderId == null ? "" : folderId);
    }

    private static JSONObject stamped(JSONObject values) throws JSONException {
        long now = System.currentTimeMillis();
        if (!values.has("created_time")) {
            values.put("created_time", now);
        }
        return values.put("updated_time", now);
    }

    /** The bytes of a local file, given as a path or as a file or content uri. */
    private static byte[] read(CoreServer.Request r, String path) throws CoreServer.CoreError {
        if (path.isEmpty()) {
            return null;
        }
        try (InputStream in = path.contains("://") && r.client.context != null
                ? r.client.context.getContentResolver().openInputStream(Uri.parse(path))
                : new FileInputStream(path)) {
            if (in == null) {
                throw new IOException("no stream for " + path);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new CoreServer.CoreError(404, "cannot read " + path + ": " + e.getMessage());
        }
    }

    /**
     * Writes the content of the property to a file of the app's cache, a chunk at a time (with the
     * bytes written so far when the request reports progress), and gives its path.
     */
    static String download(CoreServer.Request r, String property, String name, byte[] content)
            throws JSONException, CoreServer.CoreError {
        File base = r.client.context != null ? r.client.context.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
        File dir = new File(base, "downloads/" + r.objectId + "/" + r.itemId + "/" + property);
        File file = new File(dir, new File(name).getName());
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            for (int written = 0; written < content.length; ) {
                int n = Math.min(CHUNK, content.length - written);
                out.write(content, written, n);
                written += n;
                if (r.options.optBoolean("report_progress")) {
                    r.client.send(r.requestId, MxBinderSdkCoreWrapper.answer("RESPONSE_PENDING", r.requestId,
                            new JSONObject().put("complete_size", written).put("total_size", content.length)));
                }
            }
        } catch (IOException e) {
            throw new CoreServer.CoreError(500, "cannot write " + file + ": " + e.getMessage());
        }
        return file.getAbsolutePath();
    }
}
