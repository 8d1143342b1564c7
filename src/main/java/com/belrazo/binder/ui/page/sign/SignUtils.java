/*
 * Static helpers for the signing page. They classify control type codes as signing elements, give
 * signature file names a ".png" suffix or fall back to another file's name, and map a signee to
 * the binder's own member record. They also tell whether a formula's first ${role} is missing from
 * the binder's last workflow, and whether a signee's actor is the current user or their team.
 * Binder lookups build a fresh BinderObject from an id on each call, so no state is kept between
 * calls.
 */
package com.belrazo.binder.ui.page.sign;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.BinderWorkflow;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.WorkflowRole;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignUtils {

    /**
     * True for exactly eleven listed control type codes; every other value, including zero and
     * negatives, gives false.
     */
    public static boolean isSignElement(int controlType) {
        return controlType == 60 || controlType == 70
                || controlType == 120
                || controlType == 80 || controlType == 90
                || controlType == 110 || controlType == 140
                || controlType == 150 || controlType == 160
                || controlType == 130 || controlType == 100;
    }


    /**
     * Appends ".png" to the file name unless it already ends with it.
     */
    public static String getNameForServer(String fileName){
        // Null and empty names are returned unchanged, so a caller never gets a bare ".png".
        if(TextUtils.isEmpty(fileName)){
            return fileName;
        }
        String newFileName = fileName;
        // The check ignores case: "a.PNG" is kept as it is, while "a" becomes "a.png".
        if(!newFileName.toLowerCase().endsWith(".png")){
            newFileName += ".png";
        }
        return newFileName;
    }

    /**
     * get Signature File Name
     */
    public static String getSignatureFileName(BinderFeed feed){
        // Each missing level (feed, signature file, name) gives "" rather than null, so callers
        // can use the result directly.
        if(feed == null){
            return "";
        }
        SignatureFile file = feed.getSignatureFile();
        if(file==null){
            return "";
        }else {
            String fileName = file.getName();
            // A signature file without a name takes the name of the first page of the original
            // signature file; if that is missing too, the result is "".
            if (TextUtils.isEmpty(fileName)) {
                SignatureFile originFile = feed.getOriginalSignatureFile();
                if (originFile != null && originFile.getFirstPage() != null) {
                    fileName = originFile.getFirstPage().getName();
                }
            }
            return fileName !=null?fileName:"";
        }
    }

    public static UserObject findRealSignee(String rabindId, UserObject oldUser){
        if(oldUser==null){
            return  null;
        }
        // Without a binder id there is nothing to look up, so the given user is returned as is.
        if(TextUtils.isEmpty(rabindId)){
            return oldUser;
        }
        BinderObject binderObject = new BinderObject(rabindId);
        String id = oldUser.getUserId();
        // Users without a user id are looked up by their team id instead.
        if(TextUtils.isEmpty(id)){
            id = oldUser.getTeamId();
        }
        UserObject member = binderObject.getMember(id);
        // The binder's member record replaces the given user only when one is found; otherwise the
        // caller's own object comes back.
        if(member!=null){
            oldUser = member;
        }
        return oldUser;
    }


    //checks whether the first ${role} in the content is missing from the binder's last workflow
    public static boolean isRoleDeleted(String binderId, String formulaContent){
        if(TextUtils.isEmpty(binderId)){
            return false;
        }
        BinderObject binderObject = new BinderObject(binderId);
        if(!binderObject.isWorkflow()){
            return false;
        }
        BinderWorkflow workflow = binderObject.getLastWorkflow();

        // The non-greedy group captures the text between "${" and the nearest "}", and only the
        // first match is examined: for "${Signer} and ${Witness}" only "Signer" is checked.
        Pattern pattern = Pattern.compile("\\$\\{(.*?)\\}");
        Matcher m = pattern.matcher(formulaContent);
        List<WorkflowRole> roles = null;
        if (m.find()) {
            String roleName = m.group(1);
            // With no last workflow, any placeholder counts as deleted. With one, an exact name
            // match against any role means it still exists; otherwise it is reported as deleted.
            if(workflow!=null) {
                roles = workflow.getRoles();
                for(WorkflowRole role : roles){
                    if(TextUtils.equals(role.getRoleName(), roleName)){
                        return false;
                    }
                }
            }else{
                return true;
            }
            return true;
        }

        // Content with no ${...} placeholder is never treated as referring to a deleted role.
        return false;
    }

    public static boolean isMyTurn(BinderSignee signEntity){
        if(signEntity==null){
            return false;
        }
        // A signee with no actor is never the current user's turn.
        UserObject value = signEntity.getActor();
        if(value==null){
            return false;
        }
        return value.isMyself() || value.isMyTeam();

    }

}
