/* The pages' side of the quasarel:// bridge, and their calls to the API. */
var App = {
  api_url: 'https://api2.chatservice.example',
  val: {},
  messengers: [['msg_kakao', 'KakaoTalk'], ['msg_line', 'LINE'], ['msg_fb', 'Facebook'], ['msg_twit', 'Twitter'], ['msg_msn', 'Microsoft'],
    ['msg_skype', 'Skype'], ['msg_tictoc', 'TicToc']],
  queue: [],
  // asks the app to act: App.call('talk.detail', {talk_id: 3, load_type: 'new'}); calls go one at a time
  call: function (host, params) {
    App.queue.push('quasarel://' + host + (params ? '?' + App.query(params) : ''));
    if (App.queue.length === 1) App.next();
  },
  next: function () {
    if (!App.queue.length) return;
    location.href = App.queue[0];
    setTimeout(function () { App.queue.shift(); App.next(); }, 60);
  },
  query: function (params) {
    return Object.keys(params).map(function (k) {
      return encodeURIComponent(k) + '=' + encodeURIComponent(params[k] == null ? '' : params[k]);
    }).join('&');
  },
  // GET or POST to the API with the session values the app handed over; done(text)
  api: function (path, params, done, method) {
    var all = {user_id: App.val.user_id, token: App.val.token, lang: App.val.lang, location: App.val.location};
    for (var k in params) all[k] = params[k];
    var xhr = new XMLHttpRequest();
    var body = App.query(all);
    if (method === 'post') {
      xhr.open('POST', App.api_url + path);
      xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
    } else {
      xhr.open('GET', App.api_url + path + '?' + body);
      body = null;
    }
    xhr.onload = function () { done(xhr.responseText); };
    xhr.send(body);
  },
  json: function (path, params, done, method) {
    App.api(path, params, function (text) { done(JSON.parse(text)); }, method);
  },
  // a user line of a list: thumbnail, name and details; tapping opens the profile
  user: function (u, extra) {
    return '<div class="box user" id="user_' + u.user_id + '" onclick="App.call(\'people.view_profile\', {user_id: ' + u.user_id + '})">'
      + (u.thumb ? '<img class="thumb" src="' + App.esc(u.thumb) + '">' : '<span class="thumb"></span>')
      + '<b>' + App.esc(u.sn_name) + '</b> <small>' + App.esc([u.gender_name, u.age > 0 ? u.age : '', u.country, u.city].filter(String).join(' · '))
      + '</small>' + (extra || '') + '</div>';
  },
  time: function (t) {
    return new Date(Number(t)).toLocaleString();
  },
  esc: function (s) {
    return String(s == null ? '' : s).replace(/[&<>"]/g, function (c) {
      return {'&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;'}[c];
    });
  }
};

// the app answers app.get_val with the page's query and the session values
function get_app_val(str) {
  str.split('&').forEach(function (pair) {
    var kv = pair.split('=');
    if (kv[0]) App.val[decodeURIComponent(kv[0])] = decodeURIComponent((kv[1] || '').replace(/\+/g, ' '));
  });
  if (window.on_app_val) window.on_app_val(App.val);
}

window.addEventListener('load', function () { App.call('app.get_val'); });
