/* Friends and the friend requests received, shared by the friends pages. */
var Friends = {
  load: function () {
    var requests = App.val.menu_type === 'requests';
    App.json('/www/menu_friends/list_new.php', {menu_type: requests ? 'requests' : 'friends'}, function (r) {
      App.call('dialog.close');
      Friends.show_count(r.noti_friends);
      document.getElementById('list').innerHTML = r.users.map(function (u) {
        return App.user(u, requests
          ? '<button onclick="event.stopPropagation(); Friends.answer(\'accept\', ' + u.user_id + ')">Accept</button>'
            + '<button class="second" onclick="event.stopPropagation(); Friends.answer(\'refuse\', ' + u.user_id + ')">Refuse</button>'
          : '<button class="second" onclick="event.stopPropagation(); App.call(\'notification.confirm\', {title: \'\', msg: \'Remove this friend?\', action: \'javascript:Friends.remove(' + u.user_id + ')\'})">Remove</button>');
      }).join('') || '<div class="box">' + (requests ? 'No requests.' : 'No friends yet. Find people in Talk.') + '</div>';
    });
  },
  answer: function (answer, user_id) {
    App.json('/www/menu_friends/' + answer + '.php', {target_id: user_id}, function (r) {
      if (r.result_msg) App.call('notification.toast', {msg: r.result_msg});
      Friends.load();
    });
  },
  remove: function (user_id) {
    App.json('/www/menu_friends/delete.php', {target_id: user_id}, function () {
      App.call('friends.delete_user_id', {delete_user_id: user_id});
      Friends.onResume(user_id);
    });
  },
  show_count: function (count) {
    var el = document.getElementById('noti_friends');
    el.textContent = count;
    el.className = Number(count) > 0 ? 'badge' : 'badge hidden';
    App.call('noti.friends', {noti_friends: count});
  },
  // back on the list: a friend removed from a profile leaves it
  onResume: function (user_id) {
    var el = document.getElementById('user_' + user_id);
    if (el) el.parentNode.removeChild(el);
  },
  noti_check: function () {
    App.json('/www/menu_friends/list_new.php', {menu_type: 'requests'}, function (r) { Friends.show_count(r.noti_friends); });
  }
};
window.on_app_val = Friends.load;
