/* The replies of a talk, shared by its detail and reply group pages. */
var Replies = {
  reload: null,
  load: function (path, params, show_talk) {
    App.json(path, params, function (r) {
      App.call('dialog.close');
      if (r.result_msg) {
        App.call('notification.toast', {msg: r.result_msg});
        return;
      }
      show_talk(r);
      document.getElementById('replies').innerHTML = r.replies.map(function (reply) {
        return App.user(reply, '<p>' + App.esc(reply.text) + '</p><small>' + App.time(reply.time) + '</small>'
          + ' <a href="#" onclick="event.stopPropagation(); App.call(\'talk.reply_group\', {talk_id: ' + r.talk.talk_id + ', reply_group: '
          + reply.reply_group + ', reply_id: ' + reply.reply_id + ', load_type: \'new\'}); return false;">Reply</a>');
      }).join('');
    });
  },
  send: function (reply_group) {
    var text = document.getElementById('reply_text').value.trim();
    if (!text) return App.call('notification.toast', {msg: 'Please write a reply.'});
    App.json('/www/menu_talk/reply.php', {talk_id: App.val.talk_id, reply_group: reply_group, text: text}, function (r) {
      if (r.result_msg) return App.call('notification.toast', {msg: r.result_msg});
      document.getElementById('reply_text').value = '';
      Replies.reload();
    }, 'post');
  }
};
