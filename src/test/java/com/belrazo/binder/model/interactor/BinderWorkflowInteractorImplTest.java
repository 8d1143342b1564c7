package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BinderWorkflow;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.WorkflowStep;
import com.belrazo.binder.model.entity.WorkflowVariable;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.binder.model.vo.ActionData;
import com.belrazo.binder.model.vo.ActionStep;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.example.ExampleApp;
import com.belrazo.isdk.core.CoreServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BinderWorkflowInteractorImplTest {
    private BinderObject binder;
    private BinderWorkflow workflow;
    private BinderWorkflowInteractorImpl flow;
    /**
     * The signed-in user's id, used to check that steps and roles are assigned to the creator.
     */
    private String me;

    @Before
    public void createWorkflow() {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), UUID.randomUUID() + "@example.com", "Frances", "Allen", "ptran");
        me = SdkFactory.getBinderSdk().getUserId();
        binder = new BinderObject("binder-" + UUID.randomUUID());
        Outcome<BinderWorkflow> created = new Outcome<>();
        new BinderInteractorImpl(binder).createWorkflow("Onboarding", "new clients", created);
        workflow = created.value;
        flow = new BinderWorkflowInteractorImpl();
        flow.init(workflow, null, null);
    }

    /** Adds a todo step named after the todo, assigned to the todo's creator, after the given step. */
    private void addTodoStep(String name, String after) {
        BinderTodoListInteractorImpl todos = new BinderTodoListInteractorImpl();
        todos.init(binder, null);
        Outcome<BinderTodo> todo = new Outcome<>();
        todos.createTodo(name, "", null, -1, -1, true, todo);
        List<BinderMember> assignees = Collections.singletonList(todo.value.getCreator());
        Outcome<Void> added = new Outcome<>();
        flow.addFlowStep(new WorkflowStep(), new NewWorkflowStepData(60, null, name, after, new ArrayList<>(assignees),
                "", "", todo.value, "", null, null, null, null), added);
        assertEquals("done", added.result);
    }

    /**
     * Maps steps to their names so step order can be compared as a list of strings.
     */
    private static List<String> names(List<WorkflowStep> steps) {
        List<String> names = new ArrayList<>();
        for (WorkflowStep s : steps) {
            names.add(s.getName());
        }
        return names;
    }

    @Test
    public void stepsKeepTheirOrderAndAssigneesAndCanBeSkippedAndTheFlowCanceled() {
        assertEquals("Onboarding", workflow.getName());
        addTodoStep("Collect ID", null);
        addTodoStep("Sign", null);
        String first = workflow.getAllSteps().get(0).getId();
        // Worked order: Collect ID and Sign are appended, then Review goes after Collect ID,
        // giving Collect ID, Review, Sign.
        addTodoStep("Review", first);
        List<WorkflowStep> steps = workflow.getAllSteps();
        assertEquals(List.of("Collect ID", "Review", "Sign"), names(steps));
        // The interactor's getSteps lists the same steps in the same order as the entity's
        // getAllSteps.
        assertEquals(names(steps), names(flow.getSteps()));
        assertEquals(me, steps.get(1).getAssignees().get(0).getUserId());
        assertEquals("Review", ((AbsTodo) steps.get(1).getBaseObject()).getName());

        Outcome<Void> done = new Outcome<>();
        flow.skipFlowStep(steps.get(0), done);
        // After skipping, the first step's status is 40 as asserted. The workflow counts one of
        // its three steps as processed.
        assertEquals(40, steps.get(0).getStatus());
        assertEquals(1, workflow.getProcessedSteps());
        assertEquals(3, workflow.getTotalSteps());

        flow.createMilestone(new NewMilestoneData("Kick-off", null, 1f), done);
        assertEquals("Kick-off", workflow.getMilestones().get(0).getName());

        flow.cancelFlow(done);
        assertEquals("done", done.result);
        // cancelFlow leaves the workflow's own status at 40, the same value asserted for the
        // skipped step.
        assertEquals(40, workflow.getStatus());
    }

    @Test
    public void aTransactionStepIsAssignedAsItsTransactionAndATodoStepEditedThroughItsTodo() {
        ActionData data = new ActionData();
        data.title = "Approve the plan";
        ActionStep approve = new ActionStep();
        // The transaction's single step is assigned to the workflow's creator, who is the
        // signed-in user.
        approve.assignee = workflow.getCreator();
        data.steps.add(approve);
        TransactionListInteractorImpl transactions = new TransactionListInteractorImpl();
        transactions.init(binder);
        Outcome<BinderTransaction> txn = new Outcome<>();
        transactions.createTransaction(data, txn);
        Outcome<Void> done = new Outcome<>();
        flow.addFlowStep(new WorkflowStep(), new NewWorkflowStepData(20, null, "Approve", null,
                List.of(workflow.getCreator()), "", "", txn.value, "", null, null, null, null), done);
        WorkflowStep step = workflow.getAllSteps().get(0);
        assertEquals(me, step.getAssignees().get(0).getUserId());
        BinderTransaction base = (BinderTransaction) step.getBaseObject();
        // Adding the step links the two both ways: the transaction's workflow step is the step
        // that wraps it.
        assertEquals(step.getId(), base.getWorkflowStep().getId());
        BinderTransactionInteractorImpl steps = new BinderTransactionInteractorImpl();
        steps.init(base, null);
        // Re-assigning the transaction's first step to another user id also changes the assignee
        // on the wrapping workflow step.
        steps.setAssignee(base.getSteps().get(0), "user-other", "", false, done);
        assertEquals("user-other", step.getAssignees().get(0).getUserId());

        addTodoStep("Collect ID", null);
        WorkflowStep todoStep = workflow.getAllSteps().get(1);
        TodoProfileInteractorImpl profile = new TodoProfileInteractorImpl();
        profile.init((BinderTodo) todoStep.getBaseObject(), null);
        profile.updateFlowStep("Collect a passport", "both pages", 0, false, "user-other", "", 0, 0, null, false, done);
        assertEquals("done", done.result);
        assertEquals("Collect a passport", todoStep.getName());
        assertEquals("both pages", ((BinderTodo) todoStep.getBaseObject()).getNote());
        assertEquals("user-other", todoStep.getAssignees().get(0).getUserId());
    }

    @Test
    public void rolesAreAddedAssignedAndDeletedAndWorkspaceVariablesKept() {
        Outcome<Void> done = new Outcome<>();
        flow.addRole(List.of("Buyer"), done);
        // The generated role name differs from the label passed in, so the test reads it back and
        // uses it as the role's key from here on.
        String role = workflow.getRoles().get(0).getRoleName();
        assertEquals("Buyer", workflow.getRoles().get(0).getRoleLabel());
        // The count is 0 before a step uses the role and 1 after the Pay step assigned to it, so
        // it counts the steps that reference the role.
        assertEquals(0, flow.queryRoleActionCount(role));
        flow.addFlowStep(new WorkflowStep(), new NewWorkflowStepData(60, null, "Pay", null, List.of(workflow.getRoles().get(0)),
                "", "", new BinderTodo(), "", null, null, null, null), done);
        assertEquals(1, flow.queryRoleActionCount(role));
        // Maps the role name to a user id. The role's string value becomes that id.
        flow.assignRoles(Map.of(role, me), Map.of(), done);
        assertEquals(me, workflow.getRoles().get(0).getRoleStringValue());
        flow.updateWSVariables(Map.of("deal", "42"), done);
        Outcome<List<WorkflowVariable>> variables = new Outcome<>();
        flow.retrieveWorkspaceVariables(variables);
        // Setting one variable gives a workspace with exactly one variable, read back with the
        // value as a string.
        assertEquals(1, variables.value.size());
        assertEquals("42", workflow.getVariables().get(0).getString_value());

        flow.deleteRole(role, done);
        assertEquals(0, workflow.getRoles().size());
        // Deleting a role removes it from getRoles but keeps it, label included, in
        // getDeletedRoles.
        assertEquals("Buyer", workflow.getDeletedRoles().get(0).getRoleLabel());
        flow.deleteRole(role, done);
        // A second delete of the same role name fails with 404.
        assertEquals("error 404", done.result);
    }

    @Test
    public void aTemplateUsedOnABlankWorkspaceFillsItWithItsViewersAndCopiesOfItsTodosAndTransactions() {
        String viewerEmail = UUID.randomUUID() + "@example.com";
        // Registers a second account only so its user id can be invited as a viewer of the new
        // workspace.
        new LoginInteractorImpl().register(viewerEmail, "Jean", "Sammet", "cobol", "UTC", new Outcome<>());
        // Looks up the registered account's id by its email on the server.
        String viewer = CoreServer.getInstance().findObject("email", viewerEmail);
        addTodoStep("Collect ID", null);
        ActionData data = new ActionData();
        data.title = "Approve the plan";
        TransactionListInteractorImpl transactions = new TransactionListInteractorImpl();
        transactions.init(binder);
        Outcome<BinderTransaction> txn = new Outcome<>();
        transactions.createTransaction(data, txn);
        flow.addFlowStep(new WorkflowStep(), new NewWorkflowStepData(20, null, "Approve", null,
                List.of(workflow.getCreator()), "", "", txn.value, "", null, null, null, null), new Outcome<>());
        WorkflowLibraryInteractorImpl library = new WorkflowLibraryInteractorImpl();
        UserBinder source = new UserBinder();
        source.setBinderId(binder.getObjectId());
        Outcome<String> template = new Outcome<>();
        library.copyTemplate(source, false, template);
        Outcome<UserBinder> blank = new Outcome<>();
        // The blank workflow's binder id is passed to useTemplate below as the workspace to fill.
        new UserBindersInteractorImpl().createBlankWorkflow("Blank", null, blank);

        InviteesVO viewers = new InviteesVO();
        viewers.setUserIds(List.of(viewer));
        Outcome<String> used = new Outcome<>();
        // Passes the blank workspace's id in the thirteenth argument and the invitees as viewers.
        // The returned id is that same workspace rather than a new one.
        library.useTemplate(new CreateFlowData(template.value, "Acme", "", Map.of(), List.of(), Map.of(), Map.of(), viewers, null,
                false, null, null, blank.value.getBinderId(), 0, true, true, false, null, 0, null, null, 0, null, false, false), used);
        assertEquals(blank.value.getBinderId(), used.value);
        BinderObject workspace = new BinderObject(used.value);
        List<WorkflowStep> steps = workspace.getLastWorkflow().getAllSteps();
        // The step added as "Approve" is listed under its transaction's title, "Approve the plan",
        // in the filled workspace.
        assertEquals(List.of("Collect ID", "Approve the plan"), names(steps));
        assertEquals("Collect ID", ((AbsTodo) steps.get(0).getBaseObject()).getName());
        assertEquals("Approve the plan", ((BinderTransaction) steps.get(1).getBaseObject()).getTitle());
        // The invited viewer is among the new workspace's members.
        assertTrue(workspace.getMembers().stream().anyMatch(m -> viewer.equals(m.getUserId())));
    }

    @Test
    public void aCopiedTemplateMakesAWorkspaceWhoseTodosAreInMyTodos() {
        addTodoStep("Collect ID", null);
        // The template carries this workspace variable with it; useTemplate below overrides its
        // value.
        flow.updateWSVariables(Map.of("kitchen", "North"), new Outcome<>());
        WorkflowLibraryInteractorImpl library = new WorkflowLibraryInteractorImpl();
        UserBinder source = new UserBinder();
        source.setBinderId(binder.getObjectId());
        Outcome<String> template = new Outcome<>();
        library.copyTemplate(source, false, template);
        Outcome<List<UserBinder>> listed = new Outcome<>();
        library.retrieveTemplates(listed);
        // Drains the main looper so that listed.value is set before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(template.value, listed.value.get(0).getBinderId());
        // Only the one copied template is listed for this new user.
        assertEquals(1, listed.value.size());

        Outcome<String> used = new Outcome<>();
        // Passes null as the workspace id, so the template creates a new workspace whose id is
        // returned. The variable map sets kitchen to South, replacing the template's North.
        library.useTemplate(new CreateFlowData(template.value, "Acme onboarding", "Welcome", Map.of(), List.of(), Map.of("kitchen", "South"),
                Map.of(), null, null, false, null, null, null, 0, true, true, false, null, 0, null, null, 0, null, false, false), used);
        BinderWorkflow made = new BinderObject(used.value).getLastWorkflow();
        assertEquals("Acme onboarding", made.getName());
        assertEquals(List.of("Collect ID"), names(made.getAllSteps()));
        assertEquals("South", made.getVariables().get(0).getString_value());
        // The new workspace's first member is the signed-in user.
        assertTrue(new BinderObject(used.value).getMembers().get(0).isMyself());
        Outcome<Collection<UserBinder>> binders = new Outcome<>();
        new UserBindersInteractorImpl().retrieveBinders(false, binders);
        // The new workspace appears in the user's binder list under the name given to useTemplate.
        assertTrue(binders.value.stream().anyMatch(b -> used.value.equals(b.getBinderId()) && "Acme onboarding".equals(b.getName())));

        BinderTodoListInteractorImpl todos = new BinderTodoListInteractorImpl();
        todos.init(new BinderObject(used.value), null);
        Outcome<BinderTodo> todo = new Outcome<>();
        todos.createTodo("Send the contract", "", null, -1, -1, true, todo);
        TodoProfileInteractorImpl profile = new TodoProfileInteractorImpl();
        profile.init(todo.value, null);
        profile.assignTo(todo.value.getCreator(), false, false, true, new Outcome<>());
        MyTodoListInteractorImpl mine = new MyTodoListInteractorImpl();
        mine.init();
        Outcome<List<AbsTodo>> list = new Outcome<>();
        mine.retrieveTodoList(list);
        // the workflow's own todo came with the template, assigned as there
        assertEquals(Set.of("Collect ID", "Send the contract"), list.value.stream().map(AbsTodo::getName).collect(Collectors.toSet()));

        Outcome<String> missing = new Outcome<>();
        // An unknown template id fails with 404 and leaves missing.value null.
        library.useTemplate(new CreateFlowData("no-such-board", "x", "", Map.of(), List.of(), Map.of(),
                Map.of(), null, null, false, null, null, null, 0, true, true, false, null, 0, null, null, 0, null, false, false), missing);
        assertEquals("error 404", missing.result);
    }
}
