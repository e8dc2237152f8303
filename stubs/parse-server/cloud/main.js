// Stand-in for the CLEP Biology app's Parse Cloud Code, which is not in the project. Written from the
// app's callers: ParseCloud.callFunction (userType, hasAccountForEmail, fetchTutors, areTutorsAvailable,
// contactTutor) and the REST service App.parseCloud (POST /parse/functions/<name> with the session token,
// the request DTO as body, answer {"result": ...}): fetchQotd, recordQotdAnswer, recordQuizAnswers,
// migratePurchase. Records are written to the classes that the app's Parse subclasses read back.

const master = { useMasterKey: true };
const signedIn = { requireUser: true };

// Dates come as Parse dates (decoded by Parse Server), ISO-8601 strings or epoch milliseconds.
const toDate = (value) => (value == null ? new Date() : value instanceof Date ? value : new Date(value.iso || value));
const pointer = (user) => Parse.User.createWithoutData(user.id);
const owned = (object, user) => {
  object.setACL(new Parse.ACL(user));
  return object;
};
const escapeRegex = (text) => String(text).replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
const exactly = (key, text) => new Parse.Query(Parse.User).matches(key, `^${escapeRegex(text)}$`, 'i');

async function findUserByEmail(email) {
  if (!email) return undefined;
  return Parse.Query.or(exactly('email', email), exactly('username', email)).first(master);
}

// "email" for an account with email and password; the sign-in provider (facebook, twitter) otherwise.
Parse.Cloud.define('userType', async ({ params }) => {
  const user = await findUserByEmail(params.email);
  if (!user) return undefined;
  const providers = Object.keys(user.get('authData') || {});
  const isEmailAccount = !providers.length || user.getUsername().toLowerCase() === params.email.toLowerCase();
  return isEmailAccount ? 'email' : providers[0];
});

// The username of the account registered with that email, or no result (the Android SDK hands a JSON null on as
// JSONObject.NULL, not as null).
Parse.Cloud.define('hasAccountForEmail', async ({ params }) => {
  const user = await findUserByEmail(params.email);
  return user ? user.getUsername() : undefined;
});

const tutorsOf = (appId) => new Parse.Query('Tutor').equalTo('appId', appId);

Parse.Cloud.define('fetchTutors', ({ params }) => tutorsOf(params.id).ascending('tutorId').find(master));

Parse.Cloud.define('areTutorsAvailable', async ({ params }) => (await tutorsOf(params.id).count(master)) > 0);

// The real backend passes the request on to the tutoring service; here it is kept as a TutorContact row.
Parse.Cloud.define('contactTutor', async ({ params, user }) => {
  const required = { firstName: 'first name', lastName: 'last name', emailAddress: 'email address' };
  for (const [key, label] of Object.entries(required)) {
    if (!params[key]) throw new Parse.Error(Parse.Error.VALIDATION_ERROR, `Please enter your ${label}`);
  }
  const tutor = await new Parse.Query('Tutor').equalTo('tutorId', Number(params.tutorId)).first(master);
  if (!tutor) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, `Tutor ${params.tutorId} is no longer available`);
  const fields = ['firstName', 'lastName', 'emailAddress', 'phone', 'zipCode', 'appName', 'tutorName'];
  const contact = new Parse.Object('TutorContact', { tutor });
  fields.forEach((key) => contact.set(key, params[key] || ''));
  if (user) contact.set('user', pointer(user));
  await contact.save(null, master);
  return { contactId: contact.id };
});

// Today's question of the day first: one of the exam's bank serials (seeded from the app's bundled bank)
// that the user has not had as a QOTD yet, chosen by the day of `date`.
Parse.Cloud.define('fetchQotd', async ({ params, user }) => {
  const { examGuid, contentVersion } = params;
  const date = toDate(params.date);
  let pool = await new Parse.Query('QotdQuestion').equalTo('examGuid', examGuid).ascending('serial').limit(10000).find(master);
  const ofVersion = pool.filter((question) => question.get('contentVersion') === contentVersion);
  if (ofVersion.length) pool = ofVersion;
  if (!pool.length) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, `No questions of the day for exam ${examGuid}`);
  const records = await new Parse.Query('TEPAnswerRecord').equalTo('user', pointer(user)).equalTo('isQotDAnswer', true)
    .select('questionSerial').limit(10000).find(master);
  const seen = new Set(records.map((record) => record.get('questionSerial')));
  const fresh = pool.filter((question) => !seen.has(question.get('serial')));
  const choices = fresh.length ? fresh : pool;
  const serial = choices[Math.floor(date.getTime() / 86400000) % choices.length].get('serial');
  return [{ serial, compositeKey: `${examGuid}:${date.toISOString().slice(0, 10)}:${serial}` }];
}, signedIn);

function answerRecord(user, examType, answer, isQotd, exam) {
  const question = answer.question || {};
  const record = new Parse.Object('TEPAnswerRecord', {
    user: pointer(user),
    examType,
    questionSerial: question.questionSerial,
    knowledgeArea: question.knowledgeArea,
    isCorrectAnswer: !!answer.isCorrect,
    isQotDAnswer: isQotd,
    selectedAnswers: [answer.answerCode],
    selectedAnswerText: answer.answerCode,
    answerDate: toDate(answer.dateAnswered),
  });
  if (exam) record.set('exam', exam);
  return owned(record, user);
}

// The user's TEPQuestionMetrics of the answered questions, created where missing, marked as seen.
async function updateMetrics(user, examType, answers, isQotd) {
  const serials = answers.map((answer) => answer.question.questionSerial);
  const found = await new Parse.Query('TEPQuestionMetrics').equalTo('user', pointer(user)).equalTo('examType', examType)
    .containedIn('questionSerial', serials).limit(10000).find(master);
  const metrics = new Map(found.map((metric) => [metric.get('questionSerial'), metric]));
  for (const { question, date } of answers) {
    let metric = metrics.get(question.questionSerial);
    if (!metric) {
      metric = owned(new Parse.Object('TEPQuestionMetrics', { user: pointer(user), examType, questionSerial: question.questionSerial }), user);
      metrics.set(question.questionSerial, metric);
    }
    const when = toDate(date);
    metric.set({
      knowledgeArea: question.knowledgeArea,
      isClassic: !!question.isClassic,
      isFlagged: !!question.isFlagged,
      isSpecial: !!question.isSpecial,
      isFree: !!question.isSpecial,
      hasViewed: true,
      lastSeen: when,
    });
    metric.increment('experienceCount');
    if (isQotd) metric.set({ isQotdAttempted: true, qotdDate: when });
  }
  return [...metrics.values()];
}

function checkAnswers(exam, answers) {
  if (!exam || !exam.examType) throw new Parse.Error(Parse.Error.INVALID_JSON, 'exam.examType is required');
  if (!answers.every((answer) => answer && answer.question && answer.question.questionSerial)) {
    throw new Parse.Error(Parse.Error.INVALID_JSON, 'Every answer needs question.questionSerial');
  }
}

Parse.Cloud.define('recordQotdAnswer', async ({ params, user }) => {
  const { exam, answer } = params;
  checkAnswers(exam, [answer]);
  const record = answerRecord(user, exam.examType, answer, true);
  const [questionMetrics] = await updateMetrics(user, exam.examType, [answer], true);
  await Parse.Object.saveAll([record, questionMetrics], master);
  return { answer: record, questionMetrics };
}, signedIn);

// Grades the exam from its answers and keeps it with its history entry, answer records and metrics.
Parse.Cloud.define('recordQuizAnswers', async ({ params, user }) => {
  const { exam: taken, answers = [] } = params;
  checkAnswers(taken, answers);
  const correct = answers.filter((answer) => answer.isCorrect).length;
  const score = { examQuestionsCorrect: correct, examQuestionsWrong: answers.length - correct };
  const exam = owned(new Parse.Object('TEPExam', {
    user: pointer(user),
    examType: taken.examType,
    examGuid: taken.examGuid,
    examDate: toDate(taken.examDate),
    examMode: taken.examMode,
    examPeriodSecs: taken.examPeriodSecs,
    isRetake: !!taken.isRetake,
    premium: answers.some((answer) => !answer.question.isSpecial),
    platform: params.platform,
    ...score,
  }), user);
  await exam.save(null, master);
  const examHistory = owned(new Parse.Object('TEPExamHistory', {
    user: pointer(user), appId: taken.examType, exam, examDate: exam.get('examDate'), ...score,
  }), user);
  const records = answers.map((answer) => answerRecord(user, taken.examType, answer, false, exam));
  const questionMetrics = await updateMetrics(user, taken.examType, answers, false);
  await Parse.Object.saveAll([examHistory, ...records, ...questionMetrics], master);
  return { answers: records, questionMetrics, exam, examHistory };
}, signedIn);

// Stands in for the purchase check against the app store, which can't be reached from here: no purchase
// is verified, so nothing is linked to the user and the answer is always unpaid.
Parse.Cloud.define('migratePurchase', () => ({ migrated: false }), signedIn);
