<%@ taglib prefix="ac" uri="urn:com.cj.ajax:autocomplete" %>
<html>
<head>
<title>Autocomplete example</title>
<style>.field{font-weight:bold} .list{font-family:sans-serif}</style>
<script type="text/javascript">
function wordUrl(){ return 'suggest.jsp?value='+encodeURIComponent(document.getElementById('word').value); }
function busy(){ document.getElementById('status').innerHTML='Searching...'; }
function done(){ document.getElementById('status').innerHTML+=' done'; }
</script>
</head>
<body>
<p>Fruit: <ac:autocomplete name="fruit" url="suggest.jsp" listWidth="250px" listHeight="120px" listBorderWidth="2px" listBorderColor="green" listBackground="#ffe" listClassName="list"/></p>
<p>Food: <ac:autocomplete id="food" name="food" url="suggest.jsp?from=food" param="q" value="ch" size="30" className="field" style="color:blue" beforeAction="busy" afterAction="done"/></p>
<p>Word, 3 letters or more: <ac:autocomplete id="word" name="word" urlFunction="wordUrl" minLength="3" beforeAction="busy" afterAction="done"/></p>
<p id="status"></p>
</body>
</html>
