// Cloud Code of the stand-in Parse backend (stubs/parse-server): what the app expects of the
// server beyond plain parse-server: unique nicknames, and a deleted user's sessions removed.

Parse.Cloud.beforeSave(Parse.User, async (request) => {
  const user = request.object;
  const nickname = user.get('nickname');
  if (nickname === undefined || nickname === null || !user.dirty('nickname')) return;
  const query = new Parse.Query(Parse.User).equalTo('nickname', nickname);
  if (user.id) query.notEqualTo('objectId', user.id);
  if (await query.first({ useMasterKey: true })) {
    throw new Parse.Error(142, 'Nickname duplicate error');
  }
});

Parse.Cloud.afterDelete(Parse.User, async (request) => {
  const sessions = await new Parse.Query('_Session')
    .equalTo('user', request.object)
    .findAll({ useMasterKey: true });
  await Parse.Object.destroyAll(sessions, { useMasterKey: true });
});
