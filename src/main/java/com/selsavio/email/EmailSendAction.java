package com.selsavio.email;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.plugins.automation.ActionObject;
import com.selsavio.cordage.plugins.automation.ActionOutput;
import com.selsavio.cordage.plugins.automation.AutomationRuleStep;
import com.selsavio.cordage.plugins.automation.AutomationTrigger;
import com.selsavio.cordage.plugins.automation.OrderAction;
import com.selsavio.cordage.plugins.scripting.model.AutomationRuleNode;
import com.selsavio.cordage.plugins.scripting.model.BaseAutomationRuleNode;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.ISearchSet;
import com.selsavio.plugins.PluginManager;
import com.selsavio.plugins.scripting.model.EmailAutomationRuleNode;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.util.gui.task.TaskProgressDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * Order action and automation rule step that sends confirmation emails. One instance serves either
 * the manual path through ids and perform(), or the rule path through load() and
 * performOnObjects().
 */
public class EmailSendAction extends OrderAction implements AutomationRuleStep {
  private static Logger log = Logger.getLogger(EmailSendAction.class);

  /**
   * Set only by perform(long[]) just before the background task starts. perform() then reads it,
   * so perform() must not run before that.
   */
  private @Nullable long[] ids;
  /**
   * Either the settings passed to the constructor or the rule node built by load(). It stays null
   * for instances made by the no-arg constructor until load() runs.
   */
  private @Nullable EmailSettings emailSettings;

  /**
   * Package-private. Only the factory uses it, so emailSettings stays null here until load() fills
   * it.
   */
  EmailSendAction() {}

  public EmailSendAction(@NotNull EmailSettings plugin) {
    emailSettings = plugin;
  }

  public String getName() {
    return "Email Confirmation";
  }

  public @NotNull String getWorkTask() {
    return "Sending confirmation email...";
  }

  /**
   * Throws NullPointerException if emailSettings was never set.
   */
  public boolean canPerform() {
    return emailSettings.isConfigured();
  }

  public @NotNull ISearchSet getCanPerformSearchSet() {
    return (OrderBuffer.SEARCH_SET_SHIPPED);
  }

  public boolean perform() {
    // Progress counts every id, but workDone only moves for orders that were found. A missing
    // order leaves the bar short of totalWork.
    totalWork = ids.length;
    workDone = 0;

    OrderBuffer buffer = OrderBuffer.getInstance();
    for (long id : ids) {
      Order o = buffer.getOrderByPK(id);
      // Ids whose order is gone from the buffer are skipped without any message.
      if (o == null) continue;

      performNow(o);
      workDone++;
    }

    // Always returns true. Failures from single orders only reach the log and the message console.
    return (true);
  }

  /**
   * Performs the magic of sending the email confirmation for a single order.
   *
   * @param order The order to send it to.
   * @return Returns true if the action was performed with no errors.
   */
  public boolean performNow(Order order) {
    // This ignores this instance's emailSettings and sends with the global plugin's emailer,
    // through performSingle.
    return performSingle(order);
  }

  /**
   * Sends an email confirmation to all the orders in the array.
   *
   * @param ids An array of pkeys. This action will interpret this array only
   * to be the ids fetched by the canPerform method of this object.
   */
  public void perform(@Nullable long[] ids) {
    // Empty or null input does nothing, and it leaves the previous ids untouched.
    if (ids == null || ids.length == 0) return;

    this.ids = ids;
    // The false flag is passed straight to TaskProgressDialog.execute. The task it runs reads
    // this.ids through perform().
    TaskProgressDialog.execute(asBackgroundTask(), false);
  }

  /**
   * This is the code that does the emailing for a single order.
   *
   * @param o The order to send the email for.
   * @return Returns true if the email would have been sent if Auto
   *         Emailer or Scripting were configured.
   */
  public static boolean performSingle(Order o) {
    try {
      // Looks the plugin up by this exact id string. The same literal appears in EmailSender and
      // Emailer, so they must stay in step.
      Plugin autoEmailerPlugin = PluginManager.getPluginById("Auto-Emailer V2");
      // A missing plugin reports failure without posting a console message.
      if (autoEmailerPlugin == null) return (false);

      // Assumes the plugin registered under that id implements EmailSettings. Otherwise the
      // ClassCastException is caught below as a send error.
      EmailSettings plugin = (EmailSettings) autoEmailerPlugin;

      /* Actually send the message */
      EmailSender.prepAndSendEmail(plugin.getEmailer(), o);
    } catch (Exception e) {
      log.error(e, e);
      String errorMessage = e.getMessage();
      // Exceptions such as NullPointerException can have no message. This keeps the console line
      // from ending in "null".
      if (errorMessage == null) errorMessage = "";
      MessageConsole.addLineToHeader("Other Messages", "Auto Emailer Error",
          "Confirmation email for " + o + " could not be sent. " + errorMessage);
      return (false);
    }

    return (true);
  }

  /**
   * Left empty on purpose. Rule steps run through performOnObjects instead.
   */
  public void trigger(@NotNull AutomationTrigger triggerPoint, long[] ids) {
  }

  public List<ActionOutput> performOnObjects(@NotNull List<ActionObject> objects) {
    // TODO: why do get ids here instead of orders?
    OrderBuffer ob = OrderBuffer.getInstance();
    // An order that comes as several item objects is e-mailed once.
    Set<Long> sent = new HashSet<Long>();
    for (ActionObject object : objects) {
      long id = object.getOrderId();
      if (!sent.add(id)) continue;
      Order order = ob.getOrderByPK(id);
      // Unknown order ids are skipped, but they still appear in the output list returned below.
      if (order == null) continue;
      try {
        EmailSender.prepAndSendEmail(emailSettings.getEmailer(), order);
      } catch (Exception e) {
        // A send failure is only logged, and the order still passes on to the next rule step.
        log.error(e, e); 
        // TODO: we might want to not eat this exception
        //       and instead keep throwing it
      }
    }
    // Throws NullPointerException when emailSettings is null, because getAutomationRuleNode then
    // returns a new node.
    BaseAutomationRuleNode node = (BaseAutomationRuleNode)getAutomationRuleNode();
    // Every input object is passed on, whether or not its email was sent.
    return ActionOutput.getSingleOrdersFlowOutput(objects, node.getId());
  }

  public void load(@NotNull JSONObject actionNode) throws Exception {
    // "id" is the only required key, and getString throws if it is missing. Each email field falls
    // back to an empty string or false.
    EmailAutomationRuleNode node = new EmailAutomationRuleNode(actionNode.getString("id"));
    node.setEmailFrom(actionNode.optString("emailFrom", ""));
    node.setEmailCC(actionNode.optString("emailCC", ""));
    node.setEmailBCC(actionNode.optString("emailBCC", ""));
    node.setEmailBody(actionNode.optString("emailBody", ""));
    node.setEmailReplyTo(actionNode.optString("emailReplyTo", ""));
    node.setEmailSubject(actionNode.optString("emailSubject", ""));
    node.setEmailIncludeTrackingNumbers(
        DBBoolean.of(actionNode.optBoolean("emailIncludeTrackingNumbers", false)));
    // Replaces any settings given to the constructor. After this, getAutomationRuleNode casts
    // emailSettings to EmailAutomationRuleNode.
    emailSettings = node;
  }

  public @NotNull AutomationRuleNode getAutomationRuleNode() {
    // Returns a fresh, unattached node when nothing has been loaded. Changes made to it are not
    // kept.
    if (emailSettings == null) return new EmailAutomationRuleNode();
    // A ClassCastException follows if the constructor was given an EmailSettings that is not an
    // EmailAutomationRuleNode.
    return ((EmailAutomationRuleNode)emailSettings);
  }
}
